/*
 * Loads a UTF-8 text resource into an array of trimmed lines, and appends a companion resource
 * when one exists: its path swaps the last three characters of the main path for gmg. load must
 * run before getLine returns text, and unload drops the lines again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringTable {
	public String name;

	String path;
	String[] lines;

	public StringTable(String name, String path) {
		this.name = name;
		this.path = path;

		lines = null;
	}

	public final void load() {
		InputStream inp;

		Object obj = new Object();
		inp = obj.getClass().getResourceAsStream(path);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buf = new byte[4096];
		int len;

		try {
			while((len = inp.read(buf, 0, buf.length)) != -1)
				bos.write(buf, 0, len);
		} catch(IOException ex) {
			return;
		}

		try {
			inp.close();
		} catch(IOException ex) { }

		// optional ".gmg" file next to the main one, appended as extra lines
		if ((inp = obj.getClass().getResourceAsStream(path.substring(0, path.length() - 3) + "gmg")) != null) {
			bos.write(13);
			bos.write(10);

			try {
				while((len = inp.read(buf, 0, buf.length)) != -1)
					bos.write(buf, 0, len);
			} catch(IOException ex) { }

			try {
				inp.close();
			} catch(IOException ex) { }
		}

		byte[] b = bos.toByteArray();

		try {
			bos.close();
		} catch(IOException ex) { }

		String w;

		try {
			w = new String(b, "UTF-8");
		} catch(UnsupportedEncodingException ex) {
			return;
		}

		Vector vec = new Vector();

		int f = 0, c;

		while((c = w.indexOf('\n', f)) != -1) {
			// Each '|' becomes a newline before trim, so a '|' at either end of a line is trimmed
			// away; for example, a|b followed by CR becomes a, newline, b.
			vec.addElement(w.substring(f, c++).replace('|', '\n').trim());

			f = c;
		}

		// last line
		vec.addElement(w.substring(f).replace('|', '\n').trim());

		lines = new String[vec.size()];

		for(int i = 0; i < vec.size(); i++)
			lines[i] = (String)vec.elementAt(i);
	}

	public final void unload() {
		lines = null;
	}

	public final String getLine(int index) {
		// Valid indices run from 1 to length-1; index 0, any index out of range, or an unloaded
		// table gives null.
		if((lines == null) || (index <= 0) || (index >= lines.length))
			return null;

		return lines[index];
	}

	public final int getLineCount() {
		if(lines != null)
			return lines.length;

		return 0;
	}
}
