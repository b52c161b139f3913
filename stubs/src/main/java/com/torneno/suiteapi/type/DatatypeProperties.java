// Stand-in for the host: the design-time properties of a data type.
package com.torneno.suiteapi.type;

/**
 * Callers only log it.
 */
public class DatatypeProperties {
}
