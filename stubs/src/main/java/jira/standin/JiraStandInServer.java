/*
 * Stand-in for a Jira server (none can be had here): a small HTTP server on localhost that serves the REST API v2
 * calls the connector makes, computing each answer from a data file (stubs/jira-data.json) and the request.
 * Start: JiraStandInServer <port, 0 for a free one> [data file].
 */
package jira.standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JiraStandInServer {

    private static final String API = "/rest/api/2";
    private static final Pattern JQL_PROJECT = Pattern.compile("project\\s*=\\s*\"?([^\"\\s]+)\"?");

    private final JsonObject data;
    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** An answer other than 200: its status and message. */
    private static class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public JiraStandInServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/jira-data.json");
        JiraStandInServer server = new JiraStandInServer(Integer.parseInt(args[0]), dataFile);
        System.out.println("Jira stand-in serving " + dataFile + " at http://localhost:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/rest/auth/1/session") && exchange.getRequestMethod().equals("POST")) {
                JsonObject credentials = JsonParser.parseString(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                checkPassword(string(credentials, "username"), string(credentials, "password"));
                String token = UUID.randomUUID().toString();
                sessions.add(token);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/; HttpOnly");
                JsonObject session = new JsonObject();
                session.addProperty("name", "JSESSIONID");
                session.addProperty("value", token);
                JsonObject answer = new JsonObject();
                answer.add("session", session);
                send(exchange, 200, "application/json", json(answer));
                return;
            }
            // Every call except the session login needs credentials here, serverInfo included,
            // whereas Jira also answers serverInfo for callers who are not logged in.
            checkAuthenticated(exchange);
            if (path.startsWith("/secure/attachment/")) {
                JsonObject attachment = attachment(path.split("/")[3]);
                send(exchange, 200, string(attachment, "mimeType"), bytes(attachment));
            } else if (path.startsWith(API + "/")) {
                List<String> parts = Arrays.asList(path.substring(API.length() + 1).split("/"));
                send(exchange, 200, "application/json;charset=UTF-8", json(api(base, parts, query)));
            } else {
                throw new Failure(404, "No such page: " + path);
            }
        } catch (RuntimeException e) {
            Failure f = e instanceof Failure ? (Failure) e : new Failure(500, String.valueOf(e));
            JsonObject error = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(f.getMessage());
            error.add("errorMessages", messages);
            error.add("errors", new JsonObject());
            send(exchange, f.status, "application/json;charset=UTF-8", json(error));
        }
    }

    private JsonElement api(String base, List<String> parts, Map<String, String> query) {
        String rest = base + API;
        String resource = parts.get(0);
        int depth = parts.size();
        if (resource.equals("serverInfo") && depth == 1) {
            JsonObject info = data.getAsJsonObject("serverInfo").deepCopy();
            // baseUrl is built from the request's Host header in this stub, while Jira reports the
            // base URL it is configured with.
            info.addProperty("baseUrl", base);
            return info;
        } else if (resource.equals("field") && depth == 1) {
            return data.get("fields");
        } else if (resource.equals("project") && depth == 1) {
            JsonArray projects = new JsonArray();
            for (JsonElement project : data.getAsJsonArray("projects")) {
                // Each listed project carries only self, id, key and name here, whereas Jira's
                // project list also returns fields such as avatarUrls.
                projects.add(projectRef(rest, project.getAsJsonObject()));
            }
            return projects;
        } else if (resource.equals("project")) {
            // Projects are looked up by key only in this stub, while Jira also accepts the numeric
            // project id in this path.
            return project(rest, find("projects", "key", parts.get(1)), parts.subList(2, depth));
        } else if (resource.equals("search") && depth == 1) {
            return search(rest, query);
        } else if (resource.equals("issue") && depth >= 2) {
            // Issues are looked up by numeric id only in this stub, while Jira also accepts the
            // issue key in this path.
            return issue(rest, find("issues", "id", parts.get(1)), parts.subList(2, depth), query);
        } else if (resource.equals("attachment") && depth == 2) {
            return attachmentJson(base, attachment(parts.get(1)));
        } else if (resource.equals("permissionscheme") && depth <= 2) {
            if (depth == 2) {
                return permissionScheme(rest, find("permissionSchemes", "id", parts.get(1)), query.get("expand"));
            }
            JsonArray schemes = new JsonArray();
            for (JsonElement scheme : data.getAsJsonArray("permissionSchemes")) {
                schemes.add(permissionScheme(rest, scheme.getAsJsonObject(), null));
            }
            JsonObject answer = new JsonObject();
            answer.add("permissionSchemes", schemes);
            return answer;
        } else if (resource.equals("user") && depth == 1) {
            return user(rest, query);
        }
        throw new Failure(404, "No such resource: " + String.join("/", parts));
    }

    private JsonObject projectRef(String rest, JsonObject project) {
        JsonObject ref = new JsonObject();
        ref.addProperty("self", rest + "/project/" + string(project, "id"));
        for (String name : new String[] {"id", "key", "name"}) {
            ref.add(name, project.get(name));
        }
        return ref;
    }

    private JsonElement project(String rest, JsonObject project, List<String> parts) {
        String key = string(project, "key");
        JsonObject roleActors = project.getAsJsonObject("roleActors");
        if (parts.isEmpty()) {
            JsonObject answer = project.deepCopy();
            answer.remove("permissionScheme");
            answer.remove("roleActors");
            answer.addProperty("self", rest + "/project/" + string(project, "id"));
            JsonObject roles = new JsonObject();
            for (String roleId : roleActors.keySet()) {
                roles.addProperty(string(find("projectRoles", "id", roleId), "name"), rest + "/project/" + key + "/role/" + roleId);
            }
            answer.add("roles", roles);
            return answer;
        } else if (parts.size() == 1 && parts.get(0).equals("permissionscheme")) {
            JsonObject scheme = find("permissionSchemes", "id", string(project, "permissionScheme"));
            return permissionScheme(rest, scheme, null);
        } else if (parts.size() == 2 && parts.get(0).equals("role") && roleActors.has(parts.get(1))) {
            JsonObject role = find("projectRoles", "id", parts.get(1)).deepCopy();
            role.addProperty("self", rest + "/project/" + key + "/role/" + parts.get(1));
            role.add("actors", roleActors.get(parts.get(1)));
            return role;
        }
        throw new Failure(404, "No such project resource: " + String.join("/", parts));
    }

    private JsonObject permissionScheme(String rest, JsonObject scheme, String expand) {
        JsonObject answer = new JsonObject();
        answer.add("id", scheme.get("id"));
        answer.addProperty("self", rest + "/permissionscheme/" + string(scheme, "id"));
        answer.add("name", scheme.get("name"));
        if (expand == null) {
            return answer;
        }
        JsonArray permissions = new JsonArray();
        for (JsonElement element : scheme.getAsJsonArray("permissions")) {
            JsonObject permission = element.getAsJsonObject().deepCopy();
            permission.addProperty("self", answer.get("self").getAsString() + "/permission/" + string(permission, "id"));
            JsonObject holder = permission.getAsJsonObject("holder");
            String type = string(holder, "type");
            String parameter = string(holder, "parameter");
            JsonObject detail = new JsonObject();
            if (type.equals("group")) {
                detail.addProperty("name", parameter);
                detail.addProperty("self", rest + "/group?groupname=" + parameter);
            } else if (type.equals("user")) {
                JsonObject user = find("users", "name", parameter);
                detail.addProperty("self", rest + "/user?username=" + parameter);
                detail.addProperty("name", parameter);
                detail.add("displayName", user.get("displayName"));
            } else if (type.equals("projectRole")) {
                detail = find("projectRoles", "id", parameter).deepCopy();
                detail.addProperty("self", rest + "/role/" + parameter);
            }
            if (detail.size() > 0 && (expand.contains("all") || expand.contains(type))) {
                holder.add(type, detail);
            }
            permissions.add(permission);
        }
        answer.add("permissions", permissions);
        return answer;
    }

    private JsonObject search(String rest, Map<String, String> query) {
        // Only a project clause matched by key is read from the JQL, and every other clause and
        // any ORDER BY is ignored, unlike Jira, which evaluates the whole query and also takes a
        // project id or name.
        Matcher matcher = JQL_PROJECT.matcher(query.getOrDefault("jql", ""));
        if (!matcher.find()) {
            throw new Failure(400, "The search needs a jql of the form project=\"KEY\"");
        }
        String projectKey = string(find("projects", "key", matcher.group(1)), "key");
        JsonArray issues = new JsonArray();
        for (JsonElement issue : data.getAsJsonArray("issues")) {
            if (string(issue.getAsJsonObject(), "key").startsWith(projectKey + "-")) {
                issues.add(issueJson(rest, issue.getAsJsonObject(), query.get("fields")));
            }
        }
        return page(issues, "issues", query);
    }

    private JsonObject page(JsonArray all, String name, Map<String, String> query) {
        int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        JsonArray items = new JsonArray();
        for (int i = startAt; i < Math.min(all.size(), startAt + maxResults); i++) {
            items.add(all.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("startAt", startAt);
        answer.addProperty("maxResults", maxResults);
        answer.addProperty("total", all.size());
        answer.add(name, items);
        return answer;
    }

    private JsonElement issue(String rest, JsonObject issue, List<String> parts, Map<String, String> query) {
        if (parts.isEmpty()) {
            return issueJson(rest, issue, query.get("fields"));
        }
        String kind = parts.get(0);
        String listName = kind.equals("comment") ? "comments" : kind.equals("worklog") ? "worklogs" : null;
        if (listName == null || parts.size() > 2) {
            throw new Failure(404, "No such issue resource: " + String.join("/", parts));
        }
        JsonArray items = new JsonArray();
        String issueSelf = rest + "/issue/" + string(issue, "id");
        for (JsonElement element : issue.has(listName) ? issue.getAsJsonArray(listName) : new JsonArray()) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("self", issueSelf + "/" + kind + "/" + string(item, "id"));
            if (kind.equals("worklog")) {
                item.add("issueId", issue.get("id"));
            }
            if (parts.size() == 2 && string(item, "id").equals(parts.get(1))) {
                return item;
            }
            items.add(item);
        }
        if (parts.size() == 2) {
            throw new Failure(404, "No " + kind + " with id " + parts.get(1));
        }
        return page(items, listName, query);
    }

    private JsonObject issueJson(String rest, JsonObject issue, String fieldsParameter) {
        String base = rest.substring(0, rest.length() - API.length());
        JsonObject fields = issue.getAsJsonObject("fields").deepCopy();
        String key = string(issue, "key");
        fields.add("project", projectRef(rest, find("projects", "key", key.substring(0, key.indexOf('-')))));
        if (fields.has("attachment")) {
            JsonArray attachments = new JsonArray();
            for (JsonElement attachment : fields.getAsJsonArray("attachment")) {
                attachments.add(attachmentJson(base, attachment.getAsJsonObject()));
            }
            fields.add("attachment", attachments);
        }
        // Only *all and plain comma lists are understood here. Entries such as *navigable or -name
        // are taken as field names, so they drop fields Jira would keep. A search sent with no
        // fields parameter returns every field, where Jira returns only the navigable ones.
        if (fieldsParameter != null && !fieldsParameter.equals("*all")) {
            List<String> wanted = Arrays.asList(fieldsParameter.split(","));
            fields.keySet().removeIf(name -> !wanted.contains(name));
        }
        JsonObject answer = new JsonObject();
        answer.add("id", issue.get("id"));
        answer.addProperty("self", rest + "/issue/" + string(issue, "id"));
        answer.add("key", issue.get("key"));
        answer.add("fields", fields);
        return answer;
    }

    private JsonObject attachment(String id) {
        for (JsonElement issue : data.getAsJsonArray("issues")) {
            JsonObject fields = issue.getAsJsonObject().getAsJsonObject("fields");
            for (JsonElement attachment : fields.has("attachment") ? fields.getAsJsonArray("attachment") : new JsonArray()) {
                if (string(attachment.getAsJsonObject(), "id").equals(id)) {
                    return attachment.getAsJsonObject();
                }
            }
        }
        throw new Failure(404, "No attachment with id " + id);
    }

    private JsonObject attachmentJson(String base, JsonObject attachment) {
        JsonObject answer = attachment.deepCopy();
        answer.remove("data");
        String id = string(attachment, "id");
        answer.addProperty("self", base + API + "/attachment/" + id);
        answer.addProperty("size", bytes(attachment).length);
        answer.addProperty("content", base + "/secure/attachment/" + id + "/" + string(attachment, "filename"));
        return answer;
    }

    /** A text attachment's bytes, or a zip archive of its entries' texts. */
    private byte[] bytes(JsonObject attachment) {
        JsonElement content = attachment.get("data");
        if (content.isJsonPrimitive()) {
            return content.getAsString().getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (Map.Entry<String, JsonElement> entry : content.getAsJsonObject().entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return archive.toByteArray();
    }

    private JsonObject user(String rest, Map<String, String> query) {
        String name = query.get("username");
        JsonObject user = find("users", "name", name);
        JsonObject answer = new JsonObject();
        answer.addProperty("self", rest + "/user?username=" + name);
        // key always equals the username in this stub, whereas Jira may give a user a key that
        // differs from the name.
        answer.addProperty("key", name);
        answer.addProperty("name", name);
        answer.add("displayName", user.get("displayName"));
        // active is always true here, whereas Jira reports whether the account is actually active.
        answer.addProperty("active", true);
        if (query.getOrDefault("expand", "").contains("groups")) {
            JsonArray items = new JsonArray();
            for (JsonElement group : user.getAsJsonArray("groups")) {
                JsonObject item = new JsonObject();
                item.add("name", group);
                item.addProperty("self", rest + "/group?groupname=" + group.getAsString());
                items.add(item);
            }
            JsonObject groups = new JsonObject();
            groups.addProperty("size", items.size());
            groups.add("items", items);
            answer.add("groups", groups);
        }
        return answer;
    }

    private void checkAuthenticated(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            checkPassword(credentials[0], credentials.length > 1 ? credentials[1] : "");
            return;
        }
        List<String> cookies = exchange.getRequestHeaders().getOrDefault("Cookie", List.of());
        for (String cookie : String.join(";", cookies).split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("JSESSIONID") && pair.length == 2 && sessions.contains(pair[1])) {
                return;
            }
        }
        throw new Failure(401, "You are not authenticated. Authentication required to perform this operation.");
    }

    private void checkPassword(String username, String password) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user.getAsJsonObject(), "name").equals(username)
                    && string(user.getAsJsonObject(), "password").equals(password)) {
                return;
            }
        }
        throw new Failure(401, "Login failed");
    }

    /** The item of the named list whose property equals value: 404 when there is none. */
    private JsonObject find(String list, String property, String value) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (value != null && value.equals(string(item.getAsJsonObject(), property))) {
                return item.getAsJsonObject();
            }
        }
        throw new Failure(404, "No " + list + " item with " + property + " " + value);
    }

    private static String string(JsonObject object, String property) {
        JsonElement value = object.get(property);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static byte[] json(JsonElement element) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(element).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
