// Stand-in for the host: its group service, over the users and groups of the stand-in content store.
package standin;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;

/** Users and groups are those of StandInContentService's store (laid out with standin.ContentLayout). */
public class StandInGroupService implements GroupService {
	private final StandInContentService content;

	public StandInGroupService(Host host) {
		this.content = (StandInContentService) host.service(ContentService.class);
	}

	/** Direct membership; user names compare ignoring case. */
	@Override
	public boolean isUserMember(String username, Long groupId) throws InvalidUserException, InvalidGroupException {
		StandInContentService.Group group = content.group(groupId);
		if (group == null) {
			throw new InvalidGroupException("stand-in: no group with id " + groupId);
		}
		if (!content.userExists(username)) {
			throw new InvalidUserException("stand-in: no user " + username);
		}
		return group.members.contains(content.userName(username));
	}
}
