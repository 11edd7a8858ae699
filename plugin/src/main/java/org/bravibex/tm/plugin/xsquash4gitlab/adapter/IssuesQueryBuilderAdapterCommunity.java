/*
 * Declares the filter setters of a community issues query over a generated query builder of type
 * B. The group and project implementations pass each value straight to their own builder. Nothing
 * is collected or combined, and getBuilder returns the live builder for the caller to page and
 * build. The board adapters implement the same interface but gather labels and assignees into a
 * filter input instead.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

/**
 * The filter setters that a community instance knows, over the builder of an issues query.
 */
public interface IssuesQueryBuilderAdapterCommunity<B> {

	void fullPath(String fullPath);

	void labelName(List<String> labelName);

	void milestoneTitle(List<String> milestoneTitle);

	void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId);

	void assigneeUsernames(List<String> assigneeUsernames);

	void types(List<IssueType> types);

	/**
	 * Returns the builder itself, not a built query, so later setter calls still change it.
	 */
	B getBuilder();

	/**
	 * Keeps one builder for its lifetime, created when the adapter is created.
	 */
	class GroupBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetGroupIssuesCommunityQuery.Builder> {
		private final GetGroupIssuesCommunityQuery.Builder builder = GetGroupIssuesCommunityQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		/**
		 * Hands the list on as it is; unlike the board adapters, no labels from earlier calls are
		 * merged in.
		 */
		public void labelName(List<String> labelName) {
			builder.labelName(labelName);
		}

		/**
		 * Passes the whole title list, whereas the board adapters keep only the first title.
		 */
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

		public GetGroupIssuesCommunityQuery.Builder getBuilder() {
			return builder;
		}
	}

	/**
	 * Same forwarding as the group class, but for the generated project issues query.
	 */
	class ProjectBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetProjectIssuesCommunityQuery.Builder> {
		private final GetProjectIssuesCommunityQuery.Builder builder = GetProjectIssuesCommunityQuery.builder();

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

		public GetProjectIssuesCommunityQuery.Builder getBuilder() {
			return builder;
		}
	}
}
