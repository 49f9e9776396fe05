import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Waits for the next dialog the applet shows and answers it as its user would.
public class Answer {

	// Types reply into the dialog's TextField, picks it from its JComboBox, or chooses it as the
	// JFileChooser's file (null cancels it), then presses OK. Returns the dialog's message (or its
	// file chooser).
	public static Object next(final Object reply) throws Exception {
		final Object[] shown = new Object[1];
		for (int i = 0; i < 600 && shown[0] == null; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							shown[0] = answer(((JDialog) window).getContentPane().getComponent(0), reply);
							return;
						}
					}
				}
			});
		}
		if (shown[0] == null)
			throw new AssertionError("no dialog was shown");
		return shown[0];
	}

	private static Object answer(Component dialog, Object reply) {
		if (dialog instanceof JFileChooser) {
			((JFileChooser) dialog).setSelectedFile((File) reply);
			if (reply == null)
				((JFileChooser) dialog).cancelSelection();
			else
				((JFileChooser) dialog).approveSelection();
			return dialog;
		}
		JOptionPane pane = (JOptionPane) dialog;
		Object message = pane.getMessage();
		if (message instanceof JComboBox)
			((JComboBox<?>) message).setSelectedItem(reply);
		if (message instanceof Container)
			for (Component field : ((Container) message).getComponents())
				if (field instanceof TextField)
					((TextField) field).setText((String) reply);
		pane.setValue(JOptionPane.OK_OPTION);
		return message;
	}
}
