/*
 * Shows download progress as one console line that is overwritten in place, for runs without a
 * display.
 */
package app.run;

public class ConsoleProgress implements DialogFeedback {

	private String label;
	private int total;
	
	ConsoleProgress(String appName, int total) {
		this.label = appName;
		this.total = total;
	}

	@Override
	public void setProgress(int n) {
		
		StringBuilder sb = new StringBuilder(79);
		
		if (n < total) {
			sb.append("Obteniendo '");
			sb.append(label);
			sb.append("' ... ");
			// Integer percentage; for example n = 50 of total = 200 gives 25. A value of n at or
			// above total leaves the builder empty, so the line is blanked.
			sb.append(100 * n / total);
			sb.append(" %");
		}
		
		pad(sb);
		System.out.print(sb);
	}

	private void pad(StringBuilder sb) {
		
		if (sb.length() > 79) {
			sb.setLength(79);

		} else {

			while (sb.length() < 79) {
				sb.append(' ');
			}
		}
		
		// Padding to 79 columns erases leftovers of a longer previous line, and the carriage
		// return makes the next call overwrite this one.
		sb.append('\r');
	}
}
