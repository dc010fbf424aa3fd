/*
 * Reads a language index file and then, on request, one language's text into memory. load parses
 * the index: lines of the form "key value", up to the first blank line, become entries in order,
 * and any later lines of quoted values fill one column per entry. select reads the chosen entry's
 * file, plus a sibling file ending in gmg if one exists, and splits the text at line ends into
 * that entry's lines, turning '|' into line breaks. It then releases the previously selected
 * language's lines. Each call to load replaces the single instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

//
// LanguageStrings 单例：从 lang.lnd 加载本地化字符串。
// lang.lnd 定义支持的语言及其文件路径，每个
// 语言有一个文件包含翻译值。
//
public final class LanguageStrings {

	private Vector entries = new Vector();
	public int selectedIndex = -1;
	private Vector[] columns = null;
	
	private static LanguageStrings instance = null;
	
	private LanguageStrings() {
	}
	
	public static void load(String path) {
		
		// The new instance is published before reading, so an early return leaves a partly filled
		// instance in place.
		instance = new LanguageStrings();
		
		InputStream is = instance.getClass().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read = 0;
		while (true) {
			
			try {
				read = is.read(buffer, 0, buffer.length);
			} catch (Exception e) {
				return;
			}
			
			if (read == -1)
				break;
			
			baos.write(buffer, 0, read);
		}
		
		buffer = baos.toByteArray();
		
		try { is.close(); } catch (Exception e) { }
		try { baos.close(); } catch (Exception e) { }
		
		String str = null;
		try {
			str = new String(buffer, "UTF-8");
		} catch(Exception e) {
			return;
		}
				
		int c = 0;
		int d = 0;
		while (true) {

			c = str.indexOf("\n");
			if (c == -1)
				break;
			// Lines are expected to end in CR LF: the character just before each LF is dropped, so
			// "a b\r\n" yields "a b".
			String line = str.substring(0, c - 1);
			str = str.substring(c + 1);
			// A blank line ends the header; if no LF follows, the loop also ends and the remaining
			// text is treated as the body.
			if (line.trim().length() == 0)
				break;
			
			d = line.indexOf(" ");
			// A header line without a space ends the load, keeping the entries read so far with no
			// columns, so getValue then returns null.
			if (d == -1)
				return;
			
			String key = line.substring(0, d);
			String val = line.substring(d + 1);
			StringTable entry = new StringTable(key, val);
			instance.entries.addElement(entry);
		}
		
		if (str.trim().length() == 0) {

			System.out.println("No additional strings...");
			return;
		}

		// One column per header entry, so body values are indexed in the same order as the
		// languages.
		instance.columns = new Vector[instance.entries.size()];
		for (int i = 0; i < instance.entries.size(); i ++)
			instance.columns[i] = new Vector();
		// A last row without its line end gets one, so it is read like the others.
		str = str + "\r\n";

		while (true) {
			
			c = str.indexOf("\n");
			if (c == -1)
				break;
			
			String line = str.substring(0, c - 1);
			str = str.substring(c + 1);
			
			line = line.trim();
			if (line.length() == 0)
				continue;
			
			int i = 0;
			// Each body line gives at most one quoted value per language, read left to right, so
			// "Yes" "Ja" adds Yes to column 0 and Ja to column 1. A missing quote stops the line
			// early, so columns can end up with different lengths.
			while (i < instance.entries.size()) {
				
				int a = line.indexOf("\"");
				if (a == -1)
					break;
				int b = line.indexOf("\"", a + 1);
				if (b == -1)
					break;
				
				String value = line.substring(a + 1, b);
				line = line.substring(b + 1);
				
				instance.columns[i].addElement(value);
				
				i ++;
			}
		}
	}
	
	public static LanguageStrings getInstance() {
		
		return (instance);
	}
	
	public final String[] getStrings() {
		
		String[] result = new String[entries.size()];
		for (int i = 0; i < entries.size(); i ++) {
			
			StringTable entry = (StringTable) entries.elementAt(i);
			result[i] = new String(entry.name);
		}
		
		return (result);
	}
	
	public final int getCount() {
		
		return (entries.size());
	}
	
	// A value of the body of lang.lnd: row is the body line, column the language. Without a
	// body, or out of range, the result is null.
	public final String getValue(int row, int column) {
		
		if ((columns == null) || (column < 0) || (column >= columns.length))
			return (null);
		
		if ((row < 0) || (row >= columns[column].size()))
			return (null);
		
		return ((String) columns[column].elementAt(row));
	}
	
	public final void select(int language) {
		
		// An out-of-range index is ignored, and the current selection stays.
		if (!((language >= 0) && (language < entries.size())))
			return;
		
		// Selecting the current language again reads nothing.
		if (selectedIndex != language) {
			
			StringTable entry = (StringTable) entries.elementAt(language);
			InputStream is = entry.getClass().getResourceAsStream(entry.path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[4096];
			while (true) {
				
				try {
					read = is.read(buffer, 0, buffer.length);
				} catch (Exception e) {
					return;
				}
				if (read == -1)
					break;
				baos.write(buffer, 0, read);
			}
			
			try { is.close(); } catch (Exception e) { }
			
			// read gmg file if present
			String gmgPath = entry.path.substring(0, entry.path.length() - 3) + "gmg";
			is = entry.getClass().getResourceAsStream(gmgPath);
			if (is != null) {
				
				// A CR LF separates the two files, so the last line of the first and the first
				// line of the gmg file stay separate values.
				baos.write(13);
				baos.write(10);
			
				while (true) {
					
					try {
						read = is.read(buffer, 0, buffer.length);
					} catch (Exception e) {
						// A read error in the optional file keeps whatever was already read from
						// it.
						break;
					}
					if (read == -1)
						break;
					baos.write(buffer, 0, read);
				}					
				
				try { is.close(); } catch (Exception e) { }
			}
			buffer = baos.toByteArray();
			
			try { baos.close(); } catch (Exception e) { }
			
			String str = null;
			try {
				str = new String(buffer, "UTF-8");
			} catch (Exception e) {
				return;
			}

			Vector values = new Vector();
			int k = 0;
			int l = 0;
			// Each LF ends one value, and trim then drops a trailing CR. Because '|' is replaced
			// before trimming, a '|' at either end of a value is trimmed away too. The text after
			// the last LF becomes the final value, even when it is empty.
			while ((l = str.indexOf('\n', k)) != -1) {

				String s = str.substring(k, l++);
				s = s.replace('|', '\n');
				s = s.trim();
				values.addElement(s);
				
				k = l;
			}
			
			String s = str.substring(k);
			s = s.replace('|', '\n');
			s = s.trim();
			values.addElement(s);
			
			entry.lines = new String[values.size()];
			for (int i = 0; i < values.size(); i ++)
				entry.lines[i] = (String) values.elementAt(i);
			
			// The previous language's values are dropped once the new ones are read, so only one
			// table is held in memory and a failed read keeps the current language whole.
			if (selectedIndex != -1) {
				
				StringTable selectedEntry = (StringTable) entries.elementAt(selectedIndex);
				selectedEntry.lines = null;
			}
		}
		
		selectedIndex = language;
	}
	
	public final StringTable getSelected() {
		
		// Returns null until a language has been selected.
		if ((selectedIndex >= 0) && (selectedIndex < entries.size()))
			return ((StringTable) entries.elementAt(selectedIndex));
		
		return (null);
	}
}
