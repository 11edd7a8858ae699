// Stand-in for GitLab's GraphQL API (not GitLab): serves gitlab/schema.sdl from a JSON data file.
package gitlabstub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import graphql.*;
import graphql.execution.CoercedVariables;
import graphql.language.*;
import graphql.schema.*;
import graphql.schema.idl.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.stream.*;

@SuppressWarnings({"unchecked", "rawtypes"})
public class GitLabStub {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Set<String> PREMIUM = Set.of("epics", "iterations", "iteration", "epic", "weight", "iterationId",
			"iterationWildcardId", "epicId"), PREMIUM_BOARD = Set.of("milestone", "assignee", "labels");
	private static final Coercing<Object, Object> PASS = new Coercing<>() {
		public Object serialize(Object v, GraphQLContext c, Locale l) { return v; }
		public Object parseValue(Object v, GraphQLContext c, Locale l) { return v; }
		public Object parseLiteral(Value<?> v, CoercedVariables vars, GraphQLContext c, Locale l) {
			if (v instanceof StringValue s) return s.getValue();
			if (v instanceof IntValue i) return i.getValue().toString();
			throw new CoercingParseLiteralException("expected a string");
		}
	};
	private final Path dataFile;
	private final String token;
	private final int maxPageSize;
	private final Map<String, Object> data = new LinkedHashMap<>();
	private final Map<String, DataFetcher<?>> resolvers = new HashMap<>();
	private final GraphQL graphQL;
	private FileTime readTime;
	private HttpServer server;

	public GitLabStub(Path dataFile, String token, String edition, int maxPageSize) {
		if (!Set.of("premium", "community").contains(edition)) throw new IllegalArgumentException("edition: " + edition);
		this.dataFile = dataFile;
		this.token = token;
		this.maxPageSize = maxPageSize;
		TypeDefinitionRegistry reg;
		try (InputStream in = GitLabStub.class.getResourceAsStream("/gitlab/schema.sdl")) {
			refresh();
			reg = new SchemaParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (edition.equals("community")) for (TypeDefinition<?> t : new ArrayList<>(reg.types().values())) {
			TypeDefinition<?> n = t;
			if (t instanceof ObjectTypeDefinition o) n = o.transform(b -> b.fieldDefinitions(o.getFieldDefinitions().stream()
					.filter(f -> !PREMIUM.contains(f.getName()) && !(o.getName().equals("Board") && PREMIUM_BOARD.contains(f.getName())))
					.map(f -> f.transform(fb -> fb.inputValueDefinitions(free(f.getInputValueDefinitions())))).toList()));
			if (t instanceof InputObjectTypeDefinition i) n = i.transform(b -> b.inputValueDefinitions(free(i.getInputValueDefinitions())));
			if (n != t) {
				reg.remove(t);
				reg.add(n);
			}
		}
		wire();
		RuntimeWiring.Builder w = RuntimeWiring.newRuntimeWiring().wiringFactory(new WiringFactory() {
			public DataFetcher<?> getDefaultDataFetcher(FieldWiringEnvironment env) {
				return fetcher(((TypeDefinition<?>) env.getParentType()).getName(), env.getFieldDefinition());
			}
		});
		for (String s : List.of("Time", "Date", "NoteID", "NoteableID", "IssueID", "BoardID", "ListID", "IterationID"))
			w.scalar(GraphQLScalarType.newScalar().name(s).coercing(PASS).build());
		graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(reg, w.build())).build();
	}

	private static List<InputValueDefinition> free(List<InputValueDefinition> in) {
		return in.stream().filter(v -> !PREMIUM.contains(v.getName())).toList();
	}

	/** Resolver of Type.field if any, else the source map's entry; pages every *Connection result. */
	private DataFetcher<?> fetcher(String type, FieldDefinition def) {
		DataFetcher<?> r = resolvers.get(type + "." + def.getName());
		boolean connection = TypeUtil.unwrapAll(def.getType()).getName().endsWith("Connection");
		return e -> {
			Object v = r != null ? r.get(e) : ((Map) e.getSource()).get(def.getName());
			if (!connection) return v;
			List<?> all = v == null ? List.of() : (List<?>) v;
			Integer first = e.getArgument("first");
			String after = e.getArgument("after");
			// Cursors in this stub are plain item indexes, with after pointing at the last item
			// already seen, unlike GitLab, whose cursors are opaque encoded strings.
			int from = Math.min(all.size(), after == null ? 0 : Math.max(0, Integer.parseInt(after) + 1));
			int to = Math.min(all.size(), from + Math.max(0, Math.min(first == null ? maxPageSize : first, maxPageSize)));
			// A connection here has only nodes, and a pageInfo with only endCursor and
			// hasNextPage. GitLab's connections also give edges, and their pageInfo also gives
			// startCursor and hasPreviousPage.
			return m("nodes", all.subList(from, to),
					"pageInfo", m("endCursor", to > from ? String.valueOf(to - 1) : null, "hasNextPage", to < all.size()));
		};
	}

	private synchronized void refresh() throws IOException {
		FileTime t = Files.getLastModifiedTime(dataFile);
		if (t.equals(readTime)) return;
		Map d = JSON.readValue(dataFile.toFile(), Map.class);
		data.clear();
		data.putAll(d);
		readTime = t;
	}

	private synchronized void save() {
		try {
			JSON.writerWithDefaultPrettyPrinter().writeValue(dataFile.toFile(), data);
			readTime = Files.getLastModifiedTime(dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public GitLabStub start(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/api/graphql", this::handle);
		server.start();
		return this;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			// This stub only reads a Bearer token from the Authorization header, unlike GitLab,
			// which also accepts a token in a PRIVATE-TOKEN header.
			if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				body = "401 Unauthorized";
			} else {
				Map req = JSON.readValue(ex.getRequestBody(), Map.class);
				Map vars = (Map) req.get("variables");
				synchronized (this) {
					refresh();
					body = JSON.writeValueAsString(graphQL.execute(ExecutionInput.newExecutionInput().query((String) req.get("query"))
							.operationName((String) req.get("operationName")).variables(vars == null ? Map.of() : vars)).toSpecification());
				}
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public int port() { return server.getAddress().getPort(); }

	public String url() { return "http://localhost:" + port(); }

	public void stop() { server.stop(0); }

	public Map<String, Object> data() { return data; }

	public static void main(String[] a) {
		GitLabStub s = new GitLabStub(Path.of(a[1]), a[2], a[3], a.length > 4 ? Integer.parseInt(a[4]) : 100);
		System.out.println("GitLab GraphQL stand-in (" + a[3] + ") at " + s.start(Integer.parseInt(a[0])).url() + "/api/graphql");
	}

	// store helpers
	static Map m(Object... kv) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	static List<Map> list(Object o) { return o instanceof List ? (List<Map>) o : List.of(); }

	static List<String> strs(Object o) { return o instanceof List<?> l ? l.stream().filter(Objects::nonNull).map(String::valueOf).toList() : List.of(); }

	static String s(Map m, String k) { return m == null || m.get(k) == null ? null : m.get(k).toString(); }

	static String suffix(String id) { return id.substring(id.lastIndexOf('/') + 1); }

	static String parent(String path) { return path == null || !path.contains("/") ? null : path.substring(0, path.lastIndexOf('/')); }

	List<Map> all(String key) { return list(data.get(key)); }

	static Map byKey(List<Map> l, String key, Object value) {
		return value == null ? null : l.stream().filter(x -> value.equals(s(x, key))).findFirst().orElse(null);
	}

	Map group(String path) { return byKey(all("groups"), "fullPath", path); }

	List<Map> ancestors(Map owner) {
		List<Map> out = new ArrayList<>();
		for (Map g = group(parent(s(owner, "fullPath"))); g != null; g = group(parent(s(g, "fullPath")))) out.add(g);
		return out;
	}

	List<Map> chain(Map owner) { return Stream.concat(Stream.of(owner), ancestors(owner).stream()).toList(); }

	List<Map> descendants(Map g) { return all("groups").stream().filter(x -> s(x, "fullPath").startsWith(s(g, "fullPath") + "/")).toList(); }

	/** The entries under key of all owners, deduplicated by id. */
	static List<Map> collect(List<Map> owners, String key) {
		return new ArrayList<>(owners.stream().flatMap(o -> list(o.get(key)).stream())
				.collect(Collectors.toMap(x -> s(x, "id"), x -> x, (x, y) -> x, LinkedHashMap::new)).values());
	}

	interface R { Object get(Map source, DataFetchingEnvironment e); }

	private void def(String field, R r) { resolvers.put(field, e -> r.get(e.getSource(), e)); }

	private static Map ref(Map m, String key) { return (Map) m.get(key); }

	private static boolean on(DataFetchingEnvironment e, String arg) { return Boolean.TRUE.equals(e.getArgument(arg)); }

	private void wire() {
		def("Query.project", (x, e) -> byKey(all("projects"), "fullPath", e.getArgument("fullPath")));
		def("Query.group", (x, e) -> group(e.getArgument("fullPath")));
		def("Query.issue", (x, e) -> byKey(issues(all("projects")), "id", e.getArgument("id")));
		def("Query.boardList", (x, e) -> Stream.concat(all("groups").stream().flatMap(g -> boards(g, true).stream()),
						all("projects").stream().flatMap(p -> boards(p, false).stream())).flatMap(b -> lists(b).stream())
				.filter(l -> l.get("id").equals(e.getArgument("id"))).peek(l -> l.put("$f", e.getArgument("issueFilters")))
				.findFirst().orElse(null));
		for (String t : List.of("Project.", "Group.")) {
			boolean g = t.equals("Group.");
			def(t + (g ? "groupMembers" : "projectMembers"), (x, e) -> strs(x.get("members")).stream().map(u -> m("user", user(u))).toList());
			def(t + "labels", (x, e) -> collect(family(x, e, "includeAncestorGroups", "includeDescendantGroups"), "labels"));
			def(t + "milestones", (x, e) -> collect(family(x, e, "includeAncestors", "includeDescendants"), "milestones"));
			def(t + "boards", (x, e) -> boards(x, g));
			def(t + "board", (x, e) -> byKey(boards(x, g), "id", e.getArgument("id")));
			def(t + "issues", (x, e) -> filter(g ? groupIssues(x, on(e, "includeSubgroups")) : issues(List.of(x)), e.getArguments()));
		}
		def("Project.group", (x, e) -> group(parent(s(x, "fullPath"))));
		def("Project.iterations", (x, e) -> collect(ancestors(x), "iterations"));
		def("Group.iterations", (x, e) -> collect(family(x, e, "includeAncestors", ""), "iterations"));
		def("Group.descendantGroups", (x, e) -> descendants(x));
		def("Issue.webPath", (x, e) -> webPath(x));
		def("Issue.webUrl", (x, e) -> url() + webPath(x));
		def("Issue.projectId", (x, e) -> Integer.valueOf(suffix(s(ref(x, "$p"), "id"))));
		def("Issue.reference", (x, e) -> (on(e, "full") ? s(ref(x, "$p"), "fullPath") : "") + "#" + s(x, "iid"));
		def("Issue.author", (x, e) -> user(s(x, "author")));
		def("Issue.updatedBy", (x, e) -> user(s(x, "updatedBy")));
		def("Issue.milestone", (x, e) -> milestone(x));
		def("Issue.iteration", (x, e) -> iteration(x));
		def("Issue.labels", (x, e) -> labels(x, "$p"));
		def("Issue.epic", (x, e) -> byKey(collect(all("groups"), "epics"), "id", x.get("epic")));
		def("Issue.assignees", (x, e) -> strs(x.get("assignees")).stream().map(this::user).toList());
		def("Board.lists", (x, e) -> lists(x));
		def("Board.milestone", (x, e) -> byKey(collect(chain(ref(x, "$o")), "milestones"), "title", x.get("milestone")));
		def("Board.iteration", (x, e) -> iteration(x));
		def("Board.assignee", (x, e) -> user(s(x, "assignee")));
		def("Board.labels", (x, e) -> labels(x, "$o"));
		def("BoardList.issues", (x, e) -> {
			Map b = ref(x, "$b"), o = ref(b, "$o");
			List<Map> l = (b.get("$g").equals(true) ? groupIssues(o, true) : issues(List.of(o))).stream()
					.filter(i -> strs(i.get("labels")).contains(x.get("title"))).toList();
			return filter(filter(l, boardFilter(x.get("$f"))), boardFilter(e.getArgument("filters")));
		});
		def("Mutation.createNote", (x, e) -> {
			Map in = e.getArgument("input"), issue = byKey(rawIssues(), "id", in.get("noteableId"));
			if (issue == null) return payload(null);
			long next = notes().stream().mapToLong(n -> number(suffix(s(n, "id")))).max().orElse(0) + 1;
			Map note = m("id", "gid://gitlab/Note/" + next, "body", in.get("body"));
			if (!(issue.get("notes") instanceof List)) issue.put("notes", new ArrayList<>());
			((List) issue.get("notes")).add(note);
			save();
			return payload(note);
		});
		def("Mutation.updateNote", (x, e) -> {
			Map in = e.getArgument("input"), note = byKey(notes(), "id", in.get("id"));
			if (note != null && in.get("body") != null) {
				note.put("body", in.get("body"));
				save();
			}
			return payload(note);
		});
	}

	private List<Map> family(Map x, DataFetchingEnvironment e, String ancestors, String descendants) {
		List<Map> l = new ArrayList<>(List.of(x));
		if (on(e, ancestors)) l.addAll(ancestors(x));
		if (on(e, descendants)) l.addAll(descendants(x));
		return l;
	}

	private Map user(String name) { return byKey(all("users"), "username", name); }

	private Map label(Map owner, String title, String fallbackId) {
		Map l = byKey(collect(chain(owner), "labels"), "title", title);
		return l != null ? l : m("id", fallbackId, "title", title);
	}

	/** Label objects for the titles in x.labels, looked up from the owner under ownerKey and its ancestors. */
	private List<Map> labels(Map x, String ownerKey) {
		return strs(x.get("labels")).stream().map(t -> label(ref(x, ownerKey), t, "gid://gitlab/ProjectLabel/" + t)).toList();
	}

	private Map milestone(Map issue) { return byKey(collect(chain(ref(issue, "$p")), "milestones"), "title", issue.get("milestone")); }

	private Map iteration(Map x) { return byKey(collect(all("groups"), "iterations"), "id", x.get("iteration")); }

	private static Map view(Map raw, Object... kv) {
		Map v = new LinkedHashMap(raw);
		v.putAll(m(kv));
		return v;
	}

	private List<Map> boards(Map owner, boolean group) {
		return list(owner.get("boards")).stream().map(b -> view(b, "$o", owner, "$g", group)).toList();
	}

	private List<Map> lists(Map board) {
		return list(board.get("lists")).stream().map(l -> view(l, "title", l.get("label"), "listType", "label", "$b", board,
				"label", l.get("label") == null ? null : label(ref(board, "$o"), s(l, "label"), s(l, "id") + "/label"))).toList();
	}

	private List<Map> rawIssues() { return all("projects").stream().flatMap(p -> list(p.get("issues")).stream()).toList(); }

	private List<Map> notes() { return rawIssues().stream().flatMap(i -> list(i.get("notes")).stream()).toList(); }

	private static long number(String s) { return s.matches("\\d{1,18}") ? Long.parseLong(s) : 0; }

	private static Map payload(Map note) { return m("note", note, "errors", note == null ? List.of("not found") : List.of()); }

	private static String webPath(Map issue) { return "/" + s(ref(issue, "$p"), "fullPath") + "/-/issues/" + s(issue, "iid"); }

	/** Issue views: the stored issue with defaults and its project under "$p". */
	private List<Map> issues(List<Map> projects) {
		return projects.stream().flatMap(p -> list(p.get("issues")).stream().map(i -> {
			Map v = view(i, "$p", p);
			v.putIfAbsent("state", "opened");
			v.putIfAbsent("type", "ISSUE");
			v.putIfAbsent("confidential", false);
			v.putIfAbsent("discussionLocked", false);
			return v;
		})).toList();
	}

	private List<Map> groupIssues(Map g, boolean subgroups) {
		String path = s(g, "fullPath");
		return issues(all("projects").stream()
				.filter(p -> path.equals(parent(s(p, "fullPath"))) || subgroups && s(p, "fullPath").startsWith(path + "/")).toList());
	}

	/** BoardIssueInput in the shape of the issues() arguments. */
	private static Map boardFilter(Object input) {
		if (input == null) return null;
		Map f = new HashMap((Map) input);
		if (f.get("milestoneTitle") != null) f.put("milestoneTitle", List.of(f.get("milestoneTitle")));
		f.put("assigneeUsernames", f.remove("assigneeUsername"));
		return f;
	}

	private List<Map> filter(List<Map> issues, Map f) {
		return f == null ? issues : issues.stream().filter(i -> matches(i, f)).toList();
	}

	private boolean matches(Map i, Map f) {
		Map ms = milestone(i), it = iteration(i);
		String mw = s(f, "milestoneWildcardId"), iw = s(f, "iterationWildcardId"), epic = s(i, "epic"), state = s(f, "state"),
				iteration = s(i, "iteration");
		return (f.get("labelName") == null || strs(i.get("labels")).containsAll(strs(f.get("labelName"))))
				&& (f.get("milestoneTitle") == null || strs(f.get("milestoneTitle")).contains(s(i, "milestone")))
				&& (mw == null || switch (mw) {
					case "NONE" -> i.get("milestone") == null;
					case "ANY" -> i.get("milestone") != null;
					case "STARTED" -> current(ms, true);
					default -> date(ms, "startDate") != null && date(ms, "startDate").isAfter(LocalDate.now(ZoneOffset.UTC));
				})
				&& (f.get("assigneeUsernames") == null || strs(i.get("assignees")).containsAll(strs(f.get("assigneeUsernames"))))
				&& (f.get("iterationId") == null || strs(f.get("iterationId")).contains(iteration))
				&& (iw == null || switch (iw) {
					case "NONE" -> iteration == null;
					case "ANY" -> iteration != null;
					default -> current(it, false);
				})
				&& (f.get("epicId") == null || epic != null && (epic.equals(s(f, "epicId")) || suffix(epic).equals(s(f, "epicId"))))
				&& (f.get("weight") == null || s(f, "weight").equals(s(i, "weight")))
				&& (f.get("types") == null || strs(f.get("types")).contains(s(i, "type")))
				&& (state == null || state.equals("all") || state.equals(s(i, "state")));
	}

	/** Started by today and not yet due (no due date counts as not due when openEnded). */
	private static boolean current(Map x, boolean openEnded) {
		LocalDate today = LocalDate.now(ZoneOffset.UTC), start = date(x, "startDate"), due = date(x, "dueDate");
		return start != null && !start.isAfter(today) && (due == null ? openEnded : !due.isBefore(today));
	}

	private static LocalDate date(Map m, String key) { return s(m, key) == null ? null : LocalDate.parse(s(m, key).substring(0, 10)); }
}
