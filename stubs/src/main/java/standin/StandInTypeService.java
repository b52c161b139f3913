// Stand-in for the host's data type service: the host's built-in types the plug-ins use.
package standin;

import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Knows the primitive types (1 integer, 2 double, 3 text, 7 date, 8 time, 9 date and time,
 * 26 boolean) and the chart types the report functions build (PieChart, StackedBarChart and
 * StackedBarChartSeries; their fields series and data are lists).
 */
public class StandInTypeService implements TypeService {

	/** The host's own types (the charts) are known here by local name, in whatever namespace asked. */
	private static final String HOST_NS = "";
	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private final Map<Long, QName> names = new LinkedHashMap<Long, QName>();
	private final Map<Long, NamedTypedValue[]> fields = new LinkedHashMap<Long, NamedTypedValue[]>();

	public StandInTypeService() {
		define(1L, XSD_NS, "int");
		define(2L, XSD_NS, "double");
		define(3L, XSD_NS, "string");
		define(7L, XSD_NS, "date");
		define(8L, XSD_NS, "time");
		define(9L, XSD_NS, "dateTime");
		define(26L, XSD_NS, "boolean");
		define(1001L, HOST_NS, "StackedBarChartSeries", field("label", 3L), field("data", 2L));
		define(1002L, HOST_NS, "StackedBarChart", field("label", 3L), field("instructions", 3L), field("showDataLabels", 26L),
				field("series", 1001L));
		define(1003L, HOST_NS, "PieChart", field("label", 3L), field("instructions", 3L), field("showDataLabels", 26L),
				field("series", 1001L));
	}

	private void define(Long id, String namespace, String name, NamedTypedValue... typeFields) {
		names.put(id, new QName(namespace, name));
		fields.put(id, typeFields);
	}

	private static NamedTypedValue field(String name, Long type) {
		return new NamedTypedValue(name, type);
	}

	@Override
	public Long getTypeIdByQualifiedName(QName qualifiedName) throws InvalidTypeException {
		for (Map.Entry<Long, QName> e : names.entrySet()) {
			QName n = e.getValue();
			if (n.equals(qualifiedName) || HOST_NS.equals(n.getNamespaceURI()) && n.getLocalPart().equals(qualifiedName.getLocalPart())) {
				return e.getKey();
			}
		}
		throw new InvalidTypeException("No data type " + qualifiedName);
	}

	@Override
	public NamedTypedValue[] getInstanceProperties(Long typeId) throws InvalidTypeException {
		NamedTypedValue[] f = fields.get(typeId);
		if (f == null) {
			throw new InvalidTypeException("No data type " + typeId);
		}
		NamedTypedValue[] copy = new NamedTypedValue[f.length];
		for (int i = 0; i < f.length; i++) {
			copy[i] = new NamedTypedValue(f[i].getName(), f[i].getInstanceType());
		}
		return copy;
	}

	@Override
	public DatatypeProperties getDatatypeProperties(Long typeId) throws InvalidTypeException {
		QName name = names.get(typeId);
		if (name == null) {
			throw new InvalidTypeException("No data type " + typeId);
		}
		return new DatatypeProperties(typeId, name);
	}
}
