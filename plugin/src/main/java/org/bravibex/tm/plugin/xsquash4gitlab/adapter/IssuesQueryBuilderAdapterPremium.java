/*
 * Adds iteration and epic setters to the community issue filters for a premium instance. The group
 * and project implementations forward every value straight to their generated query builder. As in
 * the community interface, no value is buffered, and getBuilder returns the unbuilt builder, which
 * later calls can still change. Weight is not part of this interface; only the board premium
 * adapter offers it, as an extra method.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

/**
 * The community filter setters, plus those of a premium instance.
 */
public interface IssuesQueryBuilderAdapterPremium<B> extends IssuesQueryBuilderAdapterCommunity<B> {

	/**
	 * Here each iteration list is forwarded per call, while the board premium adapter gathers the
	 * ids of all calls into one list.
	 */
	void iterationId(List<String> iterationId);

	void iterationWildcardId(IterationWildcardId iterationWildcardId);

	void epicId(String epicId);

	/**
	 * Implements the inherited community setters again against its own builder, since it does not
	 * extend the community group class.
	 */
	class GroupBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetGroupIssuesQuery.Builder> {
		private final GetGroupIssuesQuery.Builder builder = GetGroupIssuesQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		public void milestoneTitle(List<String> milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		public void assigneeUsernames(List<String> assigneeUsernames) {
			builder.assigneeUsernames(assigneeUsernames);
		}

		public void types(List<IssueType> types) {
			builder.types(types);
		}

		/**
		 * Forwards iteration ids to the builder unchanged.
		 */
		public void iterationId(List<String> iterationId) {
			builder.iterationId(iterationId);
		}

		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		/**
		 * Returns the same builder on every call, ready for paging variables and build.
		 */
		public GetGroupIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}

	/**
	 * Mirrors the group class for the generated project issues query, forwarding each setter the
	 * same way.
	 */
	class ProjectBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetProjectIssuesQuery.Builder> {
		private final GetProjectIssuesQuery.Builder builder = GetProjectIssuesQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		public void milestoneTitle(List<String> milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
			builder.milestoneWildcardId(milestoneWildcardId);
		}

		public void assigneeUsernames(List<String> assigneeUsernames) {
			builder.assigneeUsernames(assigneeUsernames);
		}

		public void types(List<IssueType> types) {
			builder.types(types);
		}

		public void iterationId(List<String> iterationId) {
			builder.iterationId(iterationId);
		}

		public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
			builder.iterationWildcardId(iterationWildcardId);
		}

		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		public GetProjectIssuesQuery.Builder getBuilder() {
			return builder;
		}
	}
}
