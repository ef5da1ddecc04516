/*
 * Paints a group of pictures under a chain of transforms held in a doubly linked list between two
 * sentinel nodes. Painting applies the chain from first to last and then paints each picture on
 * its own copy of the graphics context.
 */
package scm.graph;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;

import scm.Err;

public class Sprite implements Paintable
{
	private LinkedList pics = new LinkedList();

	/**
	 * Sentinels that stay linked: real transforms lie between them, and an empty chain has
	 * first.next == last.
	 */
	private final Trans first = new Trans(this);
	private final Trans last = new Trans(this);

	public Sprite()
	{
		first.next = last;
		last.prev = first;
	}

	public Sprite(Paintable p)
	{
		this();
		addPic(p);
	}

	public void addPic(Paintable p)
	{
		pics.add(p);
	}

	/**
	 * Wrapping the picture in a child sprite makes the offset apply to that picture alone.
	 */
	public void addPic(Paintable p, double x, double y)
	{
		Sprite spr = new Sprite(p);
		spr.addTrans().translate(x, y);
		pics.add(spr);
	}

	public void removePic(Paintable p)
	{
		pics.remove(p);
	}

	public void paint(Graphics2D g)
	{
		Graphics2D g2 = (Graphics2D) g.create();

		// Each transform is concatenated after the previous ones, so the last one added acts first
		// on picture coordinates. Example: translate(10,0) then scale(2,2) maps (1,0) to (2,0) and
		// then to (12,0).
		for (Trans tr = first.next; tr != last; tr = tr.next)
		{
			g2.transform(tr.transform);
		}

		for (Iterator iter = pics.iterator(); iter.hasNext();)
		{
			Paintable pic = (Paintable) iter.next();
			Graphics2D g3 = (Graphics2D) g2.create();
			pic.paint(g3);
			g3.dispose();
		}

		g2.dispose();
	}

	public Trans addTrans()
	{
		return addBefore(last);
	}

	public Trans addFirstTrans()
	{
		return addAfter(first);
	}

	/**
	 * Precondition: tr1 must belong to this sprite; the new node is linked in right after it.
	 */
	public Trans addAfter(Trans tr1)
	{
		Err.errB(tr1.sprite != this);

		Trans tr2 = new Trans(this);
		tr2.next = tr1.next;
		tr2.prev = tr1;
		tr2.next.prev = tr2;
		tr2.prev.next = tr2;

		return tr2;
	}

	public Trans addBefore(Trans tr1)
	{
		Err.errB(tr1.sprite != this);

		Trans tr2 = new Trans(this);
		tr2.next = tr1;
		tr2.prev = tr1.prev;
		tr2.next.prev = tr2;
		tr2.prev.next = tr2;

		return tr2;
	}

	/**
	 * Clearing sprite makes any later use of the removed node fail the ownership checks.
	 */
	public void removeTrans(Trans tr)
	{
		Err.errB(tr.sprite != this);

		tr.next.prev = tr.prev;
		tr.prev.next = tr.next;

		tr.sprite = null;
		tr.next = null;
		tr.prev = null;
	}
}
