/*
 * Stand-in for the maker's release-info library (outside code, not part of this project):
 * the base of every AppReleaseInfo and the viewer their mains use.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class ReleaseInfo {

	public abstract Date getBuildDate();
	public abstract String getProject();
	public abstract String getBuildTimeStamp();
	public abstract String getCopyright();
	public abstract String getMail();
	public abstract String getVersion();
	public abstract String getCompany();
	public abstract String getBuildHost();
	public abstract String getBuildNumber();
	public abstract String getHome();

	/** The release values by name, in display order. */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("project", getProject());
		values.put("version", getVersion());
		values.put("buildNumber", getBuildNumber());
		values.put("buildDate", getBuildDate());
		values.put("buildTimeStamp", getBuildTimeStamp());
		values.put("buildHost", getBuildHost());
		values.put("company", getCompany());
		values.put("copyright", getCopyright());
		values.put("mail", getMail());
		values.put("home", getHome());
		return values;
	}

	/** Shows the values of a ReleaseInfo class as text or in a window. */
	public static class JReleaseInfoViewer {
		private final ReleaseInfo info;

		public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException {
			info = releaseInfoClass.getDeclaredConstructor().newInstance();
		}

		public String getText() {
			StringBuilder text = new StringBuilder();
			info.getValues().forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
			return text.toString();
		}

		public void showText() {
			System.out.print(getText());
		}

		public void showInfo() {
			SwingUtilities.invokeLater(() -> {
				JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
				JTextArea area = new JTextArea(getText());
				area.setEditable(false);
				frame.add(new JScrollPane(area));
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
		}
	}
}
