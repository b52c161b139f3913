// Stand-in for the host: a reader that replaces delimited tokens of the text it reads.
package com.torneno.asi.components.merge;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

/**
 * A token is the text from a start delimiter to the next end delimiter; it is replaced by the
 * value mapped to the whole token (delimiters included) or else to the name between them, and
 * kept as it is when neither is mapped.
 */
public class TokenReplacingReader extends Reader {

	private final Reader in;
	private final String start;
	private final String end;
	private final Map<String, String> values;
	private Reader replaced;

	public TokenReplacingReader(Reader in, String start, String end, Map<String, String> values) {
		this.in = in;
		this.start = start;
		this.end = end;
		this.values = values;
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		if (replaced == null) {
			replaced = new StringReader(replace(readAll()));
		}
		return replaced.read(buf, off, len);
	}

	private String readAll() throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			text.append(buf, 0, n);
		}
		return text.toString();
	}

	private String replace(String text) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true) {
			int s = text.indexOf(start, pos);
			int e = s < 0 ? -1 : text.indexOf(end, s + start.length());
			if (e < 0) {
				return out.append(text.substring(pos)).toString();
			}
			String token = text.substring(s, e + end.length());
			String name = text.substring(s + start.length(), e);
			String value = values.containsKey(token) ? values.get(token) : values.get(name);
			out.append(text, pos, s).append(value != null ? value : token);
			pos = e + end.length();
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
