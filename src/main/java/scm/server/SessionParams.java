package scm.server;

/** Параметры сессии */
public class SessionParams {
    /** Название сессии */
    public final String name;
    /** jar-файл игры */
    public final String jar;
    /** Основной класс игры */
    public final String gameClass;
    
    /**
     * Argument order is class, name, jar, unlike the field order. Any of them may be null.
     */
    public SessionParams(String gameClass, String name, String jar) {
        this.gameClass = gameClass;
        this.name = name;
        this.jar = jar;
    }
}
