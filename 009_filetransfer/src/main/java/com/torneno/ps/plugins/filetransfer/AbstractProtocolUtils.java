/*
 * An empty abstract class with no members or behavior.
 */
package com.torneno.ps.plugins.filetransfer;

public abstract class AbstractProtocolUtils {

}
