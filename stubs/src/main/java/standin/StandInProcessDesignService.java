// Stand-in for the host: its process design service; evaluates constant and rule references from the content store.
package standin;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;

/**
 * evaluateExpression knows two expressions: {@code cons!NAME} gives the value of the constant NAME and
 * {@code rule!NAME} a reference to the rule NAME (its data type id and item id), both looked up by name in
 * StandInContentService's store. The stand-in host holds no process models.
 */
public class StandInProcessDesignService implements ProcessDesignService {
	private final StandInContentService content;

	public StandInProcessDesignService(Host host) {
		this.content = (StandInContentService) host.service(ContentService.class);
	}

	@Override
	public TypedValue evaluateExpression(String expression) throws ExpressionEvaluationException {
		String text = expression == null ? "" : expression.trim();
		if (text.startsWith("cons!") || text.startsWith("rule!")) {
			boolean constant = text.startsWith("cons!");
			String name = text.substring(5);
			Content found = content.ruleNamed(name, constant);
			if (found == null) {
				throw new ExpressionEvaluationException("stand-in: no " + (constant ? "constant " : "rule ") + name);
			}
			return constant ? ((Constant) found).getTypedValue()
					: new TypedValue(StandInContentService.datatypeId(found), found.getId());
		}
		throw new ExpressionEvaluationException("stand-in: only cons!NAME and rule!NAME are evaluated: " + expression);
	}

	@Override
	public ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException {
		throw new InvalidProcessModelException("stand-in: the stand-in host has no process model " + uuid);
	}
}
