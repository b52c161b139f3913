// Stand-in for the host: its process design service; process models come from the model store on disk.
package standin;

import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypedValue;

/**
 * getProcessModelByUuid reads the model from {@link ModelStore} (null for a null UUID).
 */
public class StandInProcessDesignService implements ProcessDesignService {
	private final ModelStore models;

	public StandInProcessDesignService(Host host) {
		this.models = new ModelStore(host);
	}

	@Override
	public TypedValue evaluateExpression(String expression) {
		throw new UnsupportedOperationException("stand-in: evaluateExpression");
	}

	@Override
	public ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException {
		return models.get(uuid);
	}
}
