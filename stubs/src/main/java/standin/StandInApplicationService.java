// Stand-in for the host: its application service, over the applications of the stand-in content store.
package standin;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;

/** Applications are kept in StandInContentService's store (laid out with standin.ContentLayout). */
public class StandInApplicationService implements ApplicationService {
	private final StandInContentService content;

	public StandInApplicationService(Host host) {
		this.content = (StandInContentService) host.service(ContentService.class);
	}

	@Override
	public Application getApplication(Long id) {
		Application a = content.application(id);
		if (a == null) {
			throw new IllegalArgumentException("stand-in: no application with id " + id);
		}
		return a;
	}

	@Override
	public void save(Application application) {
		content.saveApplication(application);
	}
}
