/*
 * Collects the names of users who downloaded any of the given documents and who belong to the
 * given group, returning them sorted and without repeats. For each document the download
 * statistics are read, each downloader is checked against the group, and matches are added to one
 * shared set. A downloader whose membership check raises InvalidUserException is still added, with
 * a marker suffix on the name. An invalid document or group ends the whole call with an
 * AppianException carrying a matching error code.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.DownloadStatistics;
import com.torneno.suiteapi.collaboration.StatisticsService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidDocumentException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.personalization.GroupDataType;
import com.torneno.suiteapi.personalization.GroupService;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Returns the downloaders of the given documents that are members of the given user group.
 */
@ContentToolsCategory
public class DownloadersOfGroupRetriever {
  private static final Logger LOG = Logger.getLogger(DownloadersOfGroupRetriever.class);

    @Function
    public String[] GetDownloadersFromGroup(
            ServiceContext sc, GroupService gs, StatisticsService ss,
            @Parameter @DocumentDataType Long[] documents,
            @Parameter @GroupDataType Long group
    ) throws AppianException {
        // TreeSet keeps names in natural string order and drops repeats, so a user who downloaded
        // three of the documents appears once.
        Set<String> downloadersFromGroup = new TreeSet<>();

        try {
            // Each element is unboxed to a primitive long, so the array and every element in it
            // must be non-null.
            for (long documentId : documents) {
                DownloadStatistics[] downloadStats = (DownloadStatistics[]) ss
                    .getUsersByDownloadedDocumentPaging(
                        documentId, 0, -1, StatisticsService.SORT_BY_DOWNLOADER, Constants.SORT_ORDER_ASCENDING
                    ).getResults();

                for (DownloadStatistics downloadStatistics : downloadStats) {
                    try {
                        if (gs.isUserMember(downloadStatistics.getDownloader(), group))
                            downloadersFromGroup.add(downloadStatistics.getDownloader());
                    } catch (InvalidUserException e) {
                        // The suffixed name is a separate string from the plain one, so for "bob"
                        // it sorts right after "bob" rather than merging with it.
                        downloadersFromGroup.add(downloadStatistics.getDownloader() + "[Deactivated=> N/A group membership]");
                    }
                }
            }
        }
        catch (InvalidDocumentException e) {
            LOG.error(e, e);
            // The first invalid document stops the loop, and any names gathered so far are not
            // returned.
            throw new AppianException(ErrorCode.INVALID_DOCUMENT, e);
        } catch (InvalidGroupException e) {
            LOG.error(e, e);
            throw new AppianException(ErrorCode.INVALID_VALUE, e);
        }

        // An empty set gives an empty array.
        return downloadersFromGroup.toArray(new String[0]);
    }
}
