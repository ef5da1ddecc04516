package scm.graph;

import java.awt.geom.AffineTransform;

/**
 * Трансформатор. Позволяет изменять аффинную трансформацию спрайта.
 * Единственный <code>Trans</code>, контролирующий данный спрайт,
 * можно получить <code>Sprite.getTrans()</code>. Доставать этот трансформатор нужно
 * в случае, если позиция спрайта изменяется слишком часто для
 * использования анимаций.
 * 
 */
public class Trans {
    /**
     * Used only as the source for clear(); set() copies its values, so this shared instance is
     * never changed here.
     */
    public static final AffineTransform ID = new AffineTransform();    
      
    Sprite sprite;
    AffineTransform transform = new AffineTransform();
    
    /** Интерфейс работы со списком {@link Sprite} */
    Trans prev, next;
    
    Trans(Sprite sprite) {
        this.sprite = sprite;        
    }
    
    /** Задает новую трансформацию спрайту, с которым двигаемся */
    public void set(AffineTransform transform) {
        // Copies the matrix values, so later changes to the argument do not move the sprite.
        this.transform.setTransform(transform);
    }    
    
    /** Получить трансформацию */
    public AffineTransform get() {
        // Returns a copy; changing it has no effect until it is passed back through set().
        return (AffineTransform)transform.clone();                
    }
    
    /** Находится ли в обрабатываемом списке спрайтов? */
    public boolean isActive() {
        return sprite != null;
    }
    
    /** Перемещает спрайт из прошлых координат на заданное растояние */
    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
    }
    
    /** Увеличить размер спрайта в заданное кол-во раз относительно верхнего левого угла */
    public void scale(double factor) {
        transform.scale(factor, factor);
    }
    
    /** Увеличить размер спрайта в заданное кол-во раз относительно верхнего левого угла */
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }
    
    /** Развернуть изображение (угол задается в градусах) */
    public void rotate(double angle) {
        // Degrees are converted to radians, e.g. 90 becomes PI/2; the rotation is about the origin
        // of the current transform.
        transform.rotate(angle*Math.PI/180);
    }
    
    /** @see AffineTransform.concatenate */
    public void mul(AffineTransform transform) {
        // The argument is applied first, in the sprite's current coordinate space.
        this.transform.concatenate(transform);
    }
    
    /** Очистить преобр-я, возвращая состояние по умолч. */
    public void clear() {
        set(ID);
    }
    
    /** Удалить трансформатор из данного спрайта */
    public void remove() {
        sprite.removeTrans(this);
    }
    
}
