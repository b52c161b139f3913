// Stand-in for the host: its template merge, which runs a plug-in's merger (a BaseMerger) on a template file.
package standin;

import com.torneno.asi.components.merge.impl.BaseMerger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Command: {@code java -cp <module classes, deps, stubs> standin.TemplateMerge <merger class> <template file>
 * [<output file> key=value ...]} prints the keys the merger finds in the template; with an output file it
 * then writes the template merged with the values given for the keys (each key as the merger lists it).
 */
public class TemplateMerge {
	private final Host host;

	public TemplateMerge(Host host) {
		this.host = host;
	}

	/** The keys the merger (made by the host) finds in the template. */
	public String[] keys(Class<? extends BaseMerger> merger, File template) throws Exception {
		try (InputStream in = new FileInputStream(template)) {
			return host.create(merger).retrieveKeys(in);
		}
	}

	/** The template merged with the values, written to the output file. */
	public void merge(Class<? extends BaseMerger> merger, File template, File output, Map<String, String> values) throws Exception {
		try (InputStream in = new FileInputStream(template); OutputStream out = new FileOutputStream(output)) {
			host.create(merger).substituteForKeys(in, out, values);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standin.TemplateMerge <merger class> <template file> [<output file> key=value ...]");
			System.exit(2);
		}
		TemplateMerge tm = new TemplateMerge(new Host());
		Class<? extends BaseMerger> merger = Class.forName(args[0]).asSubclass(BaseMerger.class);
		System.out.println("keys = " + Arrays.toString(tm.keys(merger, new File(args[1]))));
		if (args.length > 2) {
			tm.merge(merger, new File(args[1]), new File(args[2]), Runner.pairs(Arrays.copyOfRange(args, 3, args.length)));
			System.out.println("written: " + args[2]);
		}
	}
}
