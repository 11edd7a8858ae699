/*
 * Fills a community issue query builder from the synchronisation's filter values, in list order.
 * Filter values with null or empty string values are skipped. The rest are mapped by id onto
 * builder variables.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

/**
 * Sets the query variables of a community instance from the filter values. AT_LEAST_ONE_LABEL is
 * left to the clients, which run one query per label.
 */
public class GitLabIssueQueryFilterBuildersCommunity {

	public static void appendFilters(IssuesQueryBuilderAdapterCommunity<?> builderAdapter, List<SynchronisationFilterValue> filterValues) {
		for (SynchronisationFilterValue filterValue : filterValues) {
			List<String> values = filterValue.getStringValues();
			if (values == null || values.isEmpty()) {
				continue;
			}
			// valueOf throws IllegalArgumentException for an id with no
			// SynchronisationFilterValueId constant. Known ids outside the four cases, such as
			// ITERATION and EPIC, fall to default and are left for the premium builder.
			switch (SynchronisationFilterValueId.valueOf(filterValue.getId())) {
				case LABELS:
					builderAdapter.labelName(values);
					break;
				case MILESTONE:
					// Only the first value is compared with the wildcard raw values. On a match
					// the wildcard is set and any other values are dropped; otherwise every value
					// is sent as a milestone title.
					Optional<MilestoneWildcardId> wildcard = Arrays.stream(MilestoneWildcardId.values())
						.filter(id -> id.rawValue().equals(values.get(0)))
						.findFirst();
					if (wildcard.isPresent()) {
						builderAdapter.milestoneWildcardId(wildcard.get());
					} else {
						builderAdapter.milestoneTitle(values);
					}
					break;
				case ASSIGNEE:
					builderAdapter.assigneeUsernames(values);
					break;
				case ISSUE_TYPE:
					// Each value must be the exact name of an IssueType constant, or valueOf
					// throws.
					builderAdapter.types(values.stream().map(IssueType::valueOf).collect(Collectors.toList()));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private GitLabIssueQueryFilterBuildersCommunity() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
