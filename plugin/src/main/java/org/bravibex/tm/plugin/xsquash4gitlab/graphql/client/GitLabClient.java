/*
 * Runs GraphQL operations on a GitLab server through an Apollo client. The Apollo client sits on
 * an OkHttp client that adds a Bearer token to every request, and its calls are dispatched on the
 * caller's thread. The project, group and issue clients handed out here all share this instance.
 * They go through executeAndConvert for single results, or through executeAndConvertAllPages,
 * which loops over pages using a PagingAdapter. Both end in execute, which turns Apollo's callback
 * into a blocking wait on a CompletableFuture and wraps any failure in GraphqlClientException.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;
import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlClientException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.PageInfoFields;

import okhttp3.OkHttpClient;

/**
 * Runs GraphQL operations against one GitLab server's API, authenticated by its token.
 */
public class GitLabClient {
	/**
	 * One shared OkHttp base; each GitLabClient derives its own client from it with newBuilder, so
	 * they share its connection pool and dispatcher while each keeps its own token.
	 */
	private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

	private final ApolloClient apolloClient;

	public GitLabClient(String serverUrl, String token) {
		// header() replaces any Authorization header already on the request, so every call carries
		// exactly this token.
		OkHttpClient authenticatedClient = HTTP_CLIENT.newBuilder()
			.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build()))
			.build();
		// The trailing slash is removed first, so a server url given with or without one both end
		// in a single "/api/graphql".
		this.apolloClient = ApolloClient.builder()
			.serverUrl(StringUtils.removeEnd(serverUrl, "/") + "/api/graphql")
			.okHttpClient(authenticatedClient)
			// the calls run on the caller's thread
			.dispatcher(Runnable::run)
			.build();
	}

	/**
	 * Each getter wraps this same client in a new per-area client; nothing is cached, so calling
	 * it twice is harmless.
	 */
	public GitLabProjectClient getProjectClient() {
		return new GitLabProjectClient(this);
	}

	public GitLabGroupClient getGroupClient() {
		return new GitLabGroupClient(this);
	}

	public GitLabIssueClient getIssueClient() {
		return new GitLabIssueClient(this);
	}

	/**
	 * Runs the operation and converts its data. A response with errors and no data converts null (a
	 * community instance answers so to premium fields); a transport or HTTP failure throws
	 * GraphqlClientException.
	 */
	public <D extends Operation.Data, R> R executeAndConvert(Operation<D, D, ?> operation, Function<D, R> converter) {
		return converter.apply(execute(operation));
	}

	/**
	 * One converted value a page, until GitLab has no next page.
	 */
	public <D extends Operation.Data, R> List<R> executeAndConvertAllPages(int pageSize, PagingAdapter<D> pagingAdapter, Function<D, R> converter) {
		return executeAndConvertAllPagesAfter(pageSize, pagingAdapter, converter, null);
	}

	/**
	 * A null afterCursor starts from the first page. The loop always sends at least one request,
	 * and each list element is the converted value of one whole page, not of one item. For
	 * example, with 250 items and pageSize 100 it sends three requests with cursors null, c1 and
	 * c2, and returns three elements.
	 */
	public <D extends Operation.Data, R> List<R> executeAndConvertAllPagesAfter(int pageSize, PagingAdapter<D> pagingAdapter,
																				Function<D, R> converter, @Nullable String afterCursor) {
		List<R> pages = new ArrayList<>();
		String cursor = afterCursor;
		boolean hasNextPage = true;
		while (hasNextPage) {
			D data = execute(pagingAdapter.buildQuery(pageSize, cursor));
			pages.add(converter.apply(data));
			Optional<PageInfoFields> pageInfo = pagingAdapter.getPageInfo(data);
			// When the adapter finds no page info, for instance when the data is null, the loop
			// stops after the current page.
			hasNextPage = pageInfo.map(PageInfoFields::hasNextPage).orElse(false);
			cursor = pageInfo.map(PageInfoFields::endCursor).orElse(null);
		}
		return pages;
	}

	@SuppressWarnings("unchecked")
	private <D extends Operation.Data> D execute(Operation<D, D, ?> operation) {
		// The runtime type picks mutate or query; the unchecked casts are why the method
		// suppresses the warning.
		ApolloCall<D> call = operation instanceof Mutation
			? apolloClient.mutate((Mutation<D, D, ?>) operation)
			: apolloClient.query((Query<D, D, ?>) operation);
		CompletableFuture<Response<D>> response = new CompletableFuture<>();
		call.enqueue(new ApolloCall.Callback<D>() {
			@Override
			public void onResponse(Response<D> result) {
				response.complete(result);
			}

			@Override
			public void onFailure(ApolloException e) {
				response.completeExceptionally(e);
			}
		});
		try {
			// get blocks until onResponse or onFailure completes the future.
			return response.get().getData();
		} catch (InterruptedException e) {
			// The interrupt flag is set again so that callers further up still see the
			// interruption after it is turned into an unchecked exception.
			Thread.currentThread().interrupt();
			throw new GraphqlClientException("Interrupted while calling GitLab", e);
		} catch (ExecutionException e) {
			// The ExecutionException is unwrapped, so the message and the cause are those of the
			// ApolloException from onFailure.
			throw new GraphqlClientException("The GitLab request failed: " + e.getCause().getMessage(), e.getCause());
		}
	}
}
