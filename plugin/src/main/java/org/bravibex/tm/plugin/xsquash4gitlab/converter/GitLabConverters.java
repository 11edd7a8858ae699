package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIdQuery;

public class GitLabConverters {
	
	/**
	 * Converter from Data to projectId.
	 * If some of the intermediate properties are null, this returns an empty Optional
	 */
	public static Optional<String> extractProjectId(@Nullable GetProjectIdQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIdQuery.Data::project)
			.map(GetProjectIdQuery.Project::id)
		;
	}

	/**
	 * Converter from Data to group id.
	 * If some of the intermediate properties are null, this returns an empty Optional
	 */
	public static Optional<String> extractGroupId(@Nullable GetGroupIdQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIdQuery.Data::group)
			.map(GetGroupIdQuery.Group::id)
			;
	}
	
	/**
	 * Utility that provides a {@link RuntimeException} with a customized message
	 */
	public static RuntimeException exception(String message){
		return new RuntimeException(message);
	}

	/**
	 * Utility that extract and map the properties of a GraphQL Object to a GitLabNamedReferenceDto
	 * @param entity the entity to be mapped
	 * @param idExtractor a function that extracts the id from the entity
	 * @param titleExtractor a function that extracts the title from the entity
	 */
	public static <T> GitLabNamedReferenceDto extractNamedReference(
		// A reference to the entity that shall be mapped
		T entity,
		StringPropertyExtractor<T> idExtractor,
		StringPropertyExtractor<T> titleExtractor
	) {
		if (entity== null){
			return null;
		}
		return new GitLabNamedReferenceDto(
			idExtractor.extract(entity),
			titleExtractor.extract(entity)
		);
	}

	/**
	 * Utility that extract and map the properties of a GraphQL Note to a GitLabNote
	 * @param entity the entity to be mapped
	 * @param idExtractor a function that extracts the id from the entity
	 * @param bodyExtractor a function that extracts the body text from the entity
	 */
	public static <T> GitLabNote extractGitLabNote(
			// A reference to the entity that shall be mapped
			T entity,
			ObjectPropertyExtractor<T> idExtractor,
			StringPropertyExtractor<T> bodyExtractor
	) {
		if (entity== null){
			return null;
		}
		return new GitLabNote(
				idExtractor.extract(entity).toString(),
				bodyExtractor.extract(entity)
		);
	}

	private GitLabConverters() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
