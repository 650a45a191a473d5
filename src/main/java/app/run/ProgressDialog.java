/*
 * A small, undecorated Swing window showing a label, a progress bar and a Cancel button. It is the
 * display-mode implementation of progress feedback.
 */
package app.run;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ProgressDialog extends JDialog implements DialogFeedback {
	
	private JProgressBar progressBar;
	
	static {
		// Runs once when the class loads. It uses the cross-platform look and feel on Linux and
		// the system one elsewhere, and any failure keeps the current one.
		String className = UiConfig.IS_LINUX ?
				UIManager.getCrossPlatformLookAndFeelClassName() :
				UIManager.getSystemLookAndFeelClassName();

		try {
			UIManager.setLookAndFeel(className);

		} catch (AssertionError | Exception e) {
			// nada
		}
	}

	ProgressDialog(String mensaje, String appName, int max) {

		setTitle(appName);
		UiConfig.applyLookAndFeel();
		setUndecorated(true);

		JPanel panelPrincipal = new JPanel(new BorderLayout());
		panelPrincipal.setBackground(Color.white);
		getContentPane().add(panelPrincipal);
		
		panelPrincipal.setBorder(new CompoundBorder(
				new MatteBorder(1, 1, 1, 1, Color.lightGray),
				new EmptyBorder(16, 16, 0, 16)));

		JLabel label = new JLabel(mensaje + ": " + appName);
		Font font = label.getFont();
		Font largeFont = font.deriveFont(font.getSize2D() * 1.2f);
		label.setFont(largeFont);
		panelPrincipal.add(label, BorderLayout.NORTH);

		// A negative max, as with an unknown content length, gives an indeterminate bar with range
		// 0 to 0.
		progressBar = new JProgressBar(0, Math.max(max, 0));
		progressBar.setIndeterminate(max < 0);
		panelPrincipal.add(progressBar, BorderLayout.CENTER);

		JButton boton = new JButton("Cancelar");
		boton.setFont(largeFont);
		// Cancelling ends the whole process, stopping any download in progress.
		boton.addActionListener(e -> System.exit(0));

		JPanel panelBoton = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 16));
		panelBoton.setBackground(Color.white);
		panelBoton.add(boton);
		panelPrincipal.add(panelBoton, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		// The dialog is modeless, so the constructor returns and the event-thread task that built
		// it can finish.
		setVisible(true);
	}

	@Override
	public void setProgress(int n) {
		// Called from the download thread, so the update is queued onto the event thread.
		EventQueue.invokeLater(() -> progressBar.setValue(n));
	}	
}
