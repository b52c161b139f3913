// Stand-in for the host: a folder of the content store.
package com.torneno.suiteapi.content;

public class Folder extends Content {
	private static final long serialVersionUID = 1L;
}
