/*
 * Shows a Surface's canvas in a new AWT window whose closing exits the JVM. The window is centred
 * at two thirds of the screen size; for 1920x1080 that is 1280x720 at (320,180). Maximised state
 * is then requested through Reflect.tryCall.
 */
package scm.graph;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import scm.Reflect;

public class SurfFrame
{
	private Surface surface;
	private Frame fr;

	private SurfFrame(String name, Surface pic)
	{
		surface = pic;

		fr = new Frame(name);
		fr.add(surface.getCanvas());

		fr.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent ev)
			{
				System.exit(0);
			}
		});

		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension df = new Dimension(ss.width * 2 / 3, ss.height * 2 / 3);
		fr.setBounds((ss.width - df.width) / 2, (ss.height - df.height) / 2, df.width, df.height);

		fr.setVisible(true);
		Reflect.tryCall(fr, "setExtendedState", new Object[] { Reflect.tryGet(fr, "MAXIMIZED_BOTH") });
	}

	public static void show(String name, Surface pic)
	{
		new SurfFrame(name, pic);
	}
}
