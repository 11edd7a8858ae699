/*
 * Fills a premium issue query builder. It first applies every community filter to the same
 * adapter, then makes a second pass over the filter values that handles only ITERATION and EPIC
 * and skips those with null or empty values.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;

/**
 * The community filters, plus ITERATION and EPIC.
 */
public class GitLabIssueQueryFilterBuildersPremium {

	public static void appendFilters(IssuesQueryBuilderAdapterPremium<?> builderAdapter, List<SynchronisationFilterValue> filterValues) {
		GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
		for (SynchronisationFilterValue filterValue : filterValues) {
			List<String> values = filterValue.getStringValues();
			if (values == null || values.isEmpty()) {
				continue;
			}
			// Ids are compared as strings here. The community pass has already run valueOf on
			// every non-empty id.
			if (SynchronisationFilterValueId.ITERATION.name().equals(filterValue.getId())) {
				// Iterations work like milestones: a first value equal to a wildcard raw value
				// sets the wildcard, and otherwise all values are sent as iteration ids.
				Optional<IterationWildcardId> wildcard = Arrays.stream(IterationWildcardId.values())
					.filter(id -> id.rawValue().equals(values.get(0)))
					.findFirst();
				if (wildcard.isPresent()) {
					builderAdapter.iterationWildcardId(wildcard.get());
				} else {
					builderAdapter.iterationId(values);
				}
			} else if (SynchronisationFilterValueId.EPIC.name().equals(filterValue.getId())) {
				// Only the first epic value is used; any further values are ignored.
				builderAdapter.epicId(values.get(0));
			}
		}
	}

	private GitLabIssueQueryFilterBuildersPremium() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
