/*
 * Sends the launcher's messages and questions either to Swing dialogs or, when no display exists,
 * to the console. Each static helper branches on the headless flag. GUI work runs on the event
 * thread, with invokeAndWait when a dialog must exist or an answer is needed, and invokeLater for
 * hiding and disposing. Dialog handles travel as Object, so headless callers can hold null or a
 * ConsoleProgress. The hide and dispose helpers take whatever the create or show helpers returned.
 */
package app.run;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public interface DialogFeedback {

	/**
	 * Read once when the interface is initialized, so one run stays entirely in either console
	 * mode or dialog mode.
	 */
	public static final boolean headless = GraphicsEnvironment.isHeadless();

	void setProgress(int n);
	
	/**
	 * In console mode the message text is dropped and only the application name and total are
	 * used.
	 */
	static DialogFeedback createProgress(String mensaje, String appName, int max) throws InterruptedException, InvocationTargetException {
		
		if (headless) {

			return new ConsoleProgress(appName, max);
		}

		// The one-element array lets the event-thread lambda hand the new dialog back to the
		// calling thread after invokeAndWait returns.
		DialogFeedback[] result = new DialogFeedback[] { null };
		EventQueue.invokeAndWait(() -> result[0] = new ProgressDialog(mensaje, appName, max));
		return result[0];
	}

	static void hideDialog(Object dialog) {
		
		// In headless mode the handles are null or a ConsoleProgress, so there is nothing to hide.
		// A JDialog here means one was built without a display.
		if (headless) {
			if (dialog instanceof JDialog) {
				throw new AssertionError();
			}

			return;
		}

		// Queued without waiting, so the caller goes on before the dialog actually disappears.
		EventQueue.invokeLater(() -> ((JDialog) dialog).setVisible(false));
	}

	static void disposeDialog(Object dialog) {
		
		if (headless) {
			if (dialog instanceof JDialog) {
				throw new AssertionError();
			}
			
			return;
		}
		
		EventQueue.invokeLater(((JDialog) dialog)::dispose);
	}

	static void showError(Throwable e) throws InterruptedException, InvocationTargetException {
		
		// The stack trace is printed in both modes. The dialog is extra and blocks until the user
		// closes it.
		e.printStackTrace();

		if (headless) {

			// nada
			
		} else {

			EventQueue.invokeAndWait(() -> JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE));
		}
	}

	static boolean confirmContinue(String titulo, String mensaje) throws InterruptedException, InvocationTargetException {

		if (headless) {
			
			System.out.println(titulo);
			System.out.println(mensaje);
			// With no way to ask, console mode always continues after printing the question.
			return true;
		}
		
		int[] retorno = new int[] { JOptionPane.NO_OPTION };
		String[] opciones = new String[] { "Continuar", "Cancelar" };

		EventQueue.invokeAndWait(() -> {
			// The default choice is "Cancelar". Choosing "Continuar" returns index 0, which equals
			// YES_OPTION. Cancelling or closing the window gives any other value, so the method
			// returns false.
			retorno[0] = JOptionPane.showOptionDialog(null, mensaje, titulo, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opciones, opciones[1]);
		});

		return retorno[0] == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns null in console mode, and the visible JDialog otherwise. Callers pass the result on
	 * to hideDialog and disposeDialog.
	 */
	static Object showVerifyingDialog(String appName) throws InterruptedException, InvocationTargetException {

		if (headless) {
			
			return null;
		}

		JDialog[] data = new JDialog[] { null };
		
		EventQueue.invokeAndWait(() -> {

			JDialog dialog = new JDialog();
			dialog.setTitle("Firma digital");
			dialog.setUndecorated(true);
			
			JLabel label = new JLabel("Verificando la firma digital de " + appName + "...");
			Font font = label.getFont();
			Font largeFont = font.deriveFont(font.getSize2D() * 1.2f);
			label.setFont(largeFont);

			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.white);
			panel.setBorder(
					new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.lightGray), new EmptyBorder(16, 16, 16, 16)));
			panel.add(label, BorderLayout.CENTER);
			dialog.getContentPane().add(panel);

			dialog.pack();
			dialog.setLocationRelativeTo(null);
			// The dialog is modeless, so setVisible returns at once and the event-thread task can
			// finish.
			dialog.setVisible(true);
			
			data[0] = dialog;
		});

		return data[0];
	}

	static void confirmPublisher(String appName, SignerCertificate signer)
			throws InterruptedException, InvocationTargetException {

		// Console mode only reports the signer and goes on, since no answer can be read.
		if (headless) {

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("Se ha descargado una actualización del programa.\n");
			sb.append("\n");
			sb.append("Estos son los datos de la firma digital:");
			sb.append("\n         Autor:  ");
			sb.append(signer.getSubjectName());
			sb.append("\n  Certificador:  ");
			sb.append(signer.getIssuerName());
			sb.append("\n       Validez:  ");
			sb.append("desde ");
			sb.append(signer.getValidFrom());
			sb.append(" hasta ");
			sb.append(signer.getValidUntil());
			
			System.out.println(sb);
			return;
		}

		EventQueue.invokeAndWait(() -> {	
			
			StringBuilder sb = new StringBuilder();
			sb.append("<HTML>");
			sb.append("<style type='text/css'>");
			sb.append("body{font-family:sans-serif");
			sb.append(";font-size:" + UiConfig.FONT.getSize());
			sb.append(";}</style><p>");
			sb.append("Se ha descargado una actualización del programa.<br>");
			sb.append("Por favor, verifique los datos de la firma digital:");
			sb.append("<ul>");
			sb.append("<li>Autor del programa:<br>");
			sb.append(signer.getSubjectName());
			sb.append("<br><small>&nbsp;</small>");
			sb.append("<li>Certificado emitido por:<br>");
			sb.append(signer.getIssuerName());
			sb.append("<br><small>&nbsp;</small>");
			sb.append("<li>Periodo de validez:<br>");
			sb.append("desde ");
			sb.append(signer.getValidFrom());
			sb.append(" hasta ");
			sb.append(signer.getValidUntil());
			sb.append("</ul>");
			sb.append("<p>¿Confía en el autor del programa?");
			sb.append("</HTML>");

			int retorno = JOptionPane.showConfirmDialog(null, sb.toString(), appName + " - Firma digital", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer but Yes, including closing the dialog, ends the process with status 0, so
			// the update is not installed.
			if (retorno != JOptionPane.YES_OPTION) System.exit(0);
		});
	}

	static void showSignatureError(String appName, Exception e) throws InterruptedException, InvocationTargetException {

		// Console mode prints the error and returns, so the caller goes on and installs the update
		// anyway.
		if (headless) {

			StringBuilder sb = new StringBuilder();
			sb.append("No se ha podido verificar la firma digital de la\n");
			sb.append("actualización del programa debido al error:\n");
			sb.append("    ");
			sb.append(e.getClass().getName());
			String message = e.getMessage();
			if (message != null) {
				sb.append("\n    " + message);
			}

			System.out.println(sb);
			return;
		}

		EventQueue.invokeAndWait(() -> {
			
			StringBuilder sb = new StringBuilder();
			sb.append("<HTML>");
			sb.append("<style type='text/css'>");
			sb.append("body{font-family:sans-serif");
			sb.append(";font-size:" + UiConfig.FONT.getSize());
			sb.append(";}</style><p>");
			sb.append("No se ha podido verificar la firma digital de la<br>");
			sb.append("actualización del programa debido al error:");
			sb.append("<ul>");
			sb.append(e.getClass().getName());
			String message = e.getMessage();
			if (message != null) {
				sb.append("<br>" + message);
			}
			sb.append("</ul>");
			sb.append("<p>Debería contactar con el servicio técnico.");
			sb.append("<br>¿Confía en esta actualización?");
			sb.append("</HTML>");

			Object[] opciones = new Object[] { "Sí", "No" };

			// The default is "No". Only the first option, "Sí", maps to YES_OPTION, so the process
			// continues only on that choice.
			int retorno = JOptionPane.showOptionDialog(null, sb.toString(), appName + " - Firma digital",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, opciones, opciones[1]);
			
			if (retorno != JOptionPane.YES_OPTION) {
				e.printStackTrace();
				System.exit(0);
			}
		});
	}
}
