/*
 * Stand-in for the chat service (REST API and XMPP server) that the bundled com.quickblox client
 * talks to; for the tests and the start example, on this machine only. Not part of the SDK.
 */
package quickblox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the chat service's custom objects of one application (data/{class}.json and
 * data/{class}/{id}.json): records of any class with fields, a parent id, an owner and read /
 * update / delete permissions; searches with the conditions, sort, limit and skip the bundled
 * client sends; updates with its operators. Fields declared as arrays in {@link #ARRAY_FIELDS}
 * (the application's class schema) arrive comma-joined and are kept as lists; all other values
 * are kept as text.
 */
class CustomObjects {

    static final Map<String, Set<String>> ARRAY_FIELDS =
            Map.of("Conversation", Set.of("participants", "acceptedValues", "unreadCounts"));

    private static final Pattern PERMISSION = Pattern.compile("permissions\\[(read|update|delete)\\]\\[(access|ids|groups)\\]");
    private static final Pattern OPERATOR = Pattern.compile("(inc|push|pull|pull_all|pop)\\[([^\\]]+)\\](?:\\[(\\w+)\\])?");
    private static final Pattern CONDITION = Pattern.compile("([^\\[]+)(?:\\[(\\w+)\\])?");
    private static final Set<String> NOT_CONDITIONS = Set.of("limit", "skip", "sort_asc", "sort_desc", "permissions");

    static class Level {
        String access;
        List<String> ids = new ArrayList<>();
        List<String> groups = new ArrayList<>();

        Level(String access) {
            this.access = access;
        }
    }

    static class Record {
        String id;
        int userId;
        String parentId;
        long createdAt;
        long updatedAt;
        final Map<String, Level> permissions = new LinkedHashMap<>(Map.of(
                "read", new Level("open"), "update", new Level("owner"), "delete", new Level("owner")));
        final Map<String, Object> fields = new LinkedHashMap<>();
    }

    private final Map<String, Map<String, Record>> classes = new LinkedHashMap<>();
    private long lastId;

    /**
     * userId is the session's user (null without one), groups that user's tag_list.
     */
    ChatServer.Reply handle(String method, String className, String ids, Integer userId, String groups,
                            Map<String, List<String>> params) {
        Map<String, Record> records = classes.computeIfAbsent(className, c -> new LinkedHashMap<>());
        if (ids == null && method.equals("GET")) {
            return find(className, records, userId, groups, params);
        }
        if (ids == null && method.equals("POST")) {
            if (userId == null) {
                return ChatServer.Reply.error(403, "A user must be signed in");
            }
            Record record = new Record();
            record.id = String.format("%024x", ++lastId);
            record.userId = userId;
            record.createdAt = System.currentTimeMillis() / 1000;
            change(className, record, params);
            records.put(record.id, record);
            return new ChatServer.Reply(201, json(record, false));
        }
        if (ids != null && method.equals("DELETE") && ids.contains(",")) {
            Map<String, List<String>> report = new LinkedHashMap<>();
            for (String key : List.of("SuccessfullyDeleted", "NotFound", "WrongPermissions")) {
                report.put(key, new ArrayList<>());
            }
            for (String id : ids.split(",")) {
                Record record = records.get(id);
                String outcome = record == null ? "NotFound"
                        : allowed(record, "delete", userId, groups) ? "SuccessfullyDeleted" : "WrongPermissions";
                if (outcome.equals("SuccessfullyDeleted")) {
                    records.remove(id);
                }
                report.get(outcome).add(id);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            report.forEach((key, list) -> body.put(key, Map.of("ids", list)));
            return new ChatServer.Reply(200, body);
        }
        Record record = ids == null ? null : records.get(ids);
        if (record == null) {
            return ChatServer.Reply.error(404, "Record not found");
        }
        String level = Map.of("GET", "read", "PUT", "update", "DELETE", "delete").get(method);
        if (level == null) {
            return ChatServer.Reply.error(405, "Method not allowed");
        }
        if (!allowed(record, level, userId, groups)) {
            return ChatServer.Reply.error(403, "You don't have appropriate permissions to perform this operation");
        }
        switch (method) {
            case "GET":
                return new ChatServer.Reply(200, json(record, "1".equals(ChatServer.first(params, "permissions"))));
            case "PUT":
                change(className, record, params);
                return new ChatServer.Reply(200, json(record, false));
            default:
                records.remove(record.id);
                return new ChatServer.Reply(200, null);
        }
    }

    private static boolean allowed(Record record, String level, Integer userId, String groups) {
        Level permission = record.permissions.get(level);
        switch (permission.access) {
            case "open":
                return true;
            case "owner":
                return userId != null && userId == record.userId;
            case "open_for_users_ids":
                return userId != null && permission.ids.contains(String.valueOf(userId));
            case "open_for_groups":
                return groups != null && permission.groups.stream().anyMatch(List.of(groups.split(","))::contains);
            default:
                return false;
        }
    }

    /**
     * Applies fields, _parent_id, permissions[level][...] (replacing the levels sent) and update
     * operators, in the order sent.
     */
    private void change(String className, Record record, Map<String, List<String>> params) {
        Set<String> arrays = ARRAY_FIELDS.getOrDefault(className, Set.of());
        Map<String, Level> levels = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            String key = param.getKey();
            for (String value : param.getValue()) {
                Matcher permission = PERMISSION.matcher(key);
                Matcher operator = OPERATOR.matcher(key);
                if (key.equals("_parent_id")) {
                    record.parentId = value;
                } else if (permission.matches()) {
                    Level level = levels.computeIfAbsent(permission.group(1), l -> new Level(null));
                    if (permission.group(2).equals("access")) {
                        level.access = value;
                    } else {
                        (permission.group(2).equals("ids") ? level.ids : level.groups).addAll(split(value));
                    }
                } else if (operator.matches()) {
                    operate(record, operator.group(1), operator.group(2), operator.group(3), value);
                } else {
                    record.fields.put(key, arrays.contains(key) ? split(value) : value);
                }
            }
        }
        levels.forEach((name, level) -> {
            if (level.access != null) {
                record.permissions.put(name, level);
            }
        });
        record.updatedAt = System.currentTimeMillis() / 1000;
    }

    private static void operate(Record record, String operator, String field, String filter, String value) {
        if (operator.equals("inc")) {
            double sum = Double.parseDouble(String.valueOf(record.fields.getOrDefault(field, "0"))) + Double.parseDouble(value);
            record.fields.put(field, sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum));
            return;
        }
        List<String> list = new ArrayList<>();
        Object old = record.fields.get(field);
        if (old instanceof List) {
            list.addAll((List<String>) old);
        } else if (old != null) {
            list.add(old.toString());
        }
        switch (operator) {
            case "push":
                list.addAll(split(value));
                break;
            case "pull":
                list.removeIf(item -> filter == null ? item.equals(value) : matches(item, filter, value));
                break;
            case "pull_all":
                list.removeAll(split(value));
                break;
            default:
                if (!list.isEmpty()) {
                    list.remove(value.equals("-1") ? 0 : list.size() - 1);
                }
        }
        record.fields.put(field, list);
    }

    /**
     * Records the user may read that meet every condition ("f=v", "f[op]=v"), sorted by
     * sort_asc / sort_desc (else in creation order), then skip and limit (100).
     */
    private ChatServer.Reply find(String className, Map<String, Record> records, Integer userId, String groups,
                                  Map<String, List<String>> params) {
        List<Record> found = new ArrayList<>();
        records:
        for (Record record : records.values()) {
            if (!allowed(record, "read", userId, groups)) {
                continue;
            }
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                Matcher condition = CONDITION.matcher(param.getKey());
                if (NOT_CONDITIONS.contains(param.getKey()) || !condition.matches()) {
                    continue;
                }
                for (String value : param.getValue()) {
                    if (!matches(valueOf(record, condition.group(1)), condition.group(2), value)) {
                        continue records;
                    }
                }
            }
            found.add(record);
        }
        String ascending = ChatServer.first(params, "sort_asc");
        String descending = ChatServer.first(params, "sort_desc");
        if (ascending != null || descending != null) {
            Comparator<Record> order = (a, b) -> compare(valueOf(a, ascending != null ? ascending : descending),
                    valueOf(b, ascending != null ? ascending : descending));
            found.sort(ascending != null ? order : order.reversed());
        }
        int skip = Integer.parseInt(params.getOrDefault("skip", List.of("0")).get(0));
        // In this stub limit is used as given, while the QuickBlox custom objects API caps it at
        // 1000.
        int limit = Integer.parseInt(params.getOrDefault("limit", List.of("100")).get(0));
        List<Object> items = new ArrayList<>();
        for (int i = skip; i < Math.min(found.size(), skip + limit); i++) {
            items.add(json(found.get(i), false));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("class_name", className);
        body.put("skip", skip);
        body.put("limit", limit);
        body.put("items", items);
        return new ChatServer.Reply(200, body);
    }

    private static Object valueOf(Record record, String field) {
        switch (field) {
            case "_id":
                return record.id;
            case "_parent_id":
                return record.parentId;
            case "user_id":
                return String.valueOf(record.userId);
            case "created_at":
                return String.valueOf(record.createdAt);
            case "updated_at":
                return String.valueOf(record.updatedAt);
            default:
                return record.fields.get(field);
        }
    }

    /**
     * One condition. A list field meets it when one of its items does (all: when it holds every
     * value); or = in, where "null" also matches an unset field.
     */
    private static boolean matches(Object field, String operator, String value) {
        if (operator == null) {
            operator = "eq";
        }
        if (operator.equals("ne") || operator.equals("nin")) {
            return !matches(field, operator.equals("ne") ? "eq" : "in", value);
        }
        if (field == null) {
            return operator.equals("or") && split(value).contains("null");
        }
        List<String> items = field instanceof List ? (List<String>) field : List.of(field.toString());
        if (operator.equals("all")) {
            return items.containsAll(split(value));
        }
        for (String item : items) {
            int order = compare(item, value);
            boolean match = switch (operator) {
                case "eq" -> item.equals(value);
                case "in", "or" -> split(value).contains(item);
                case "lt" -> order < 0;
                case "lte" -> order <= 0;
                case "gt" -> order > 0;
                case "gte" -> order >= 0;
                default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
            };
            if (match) {
                return true;
            }
        }
        return false;
    }

    /** Numbers by value, other text alphabetically; unset first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static List<String> split(String value) {
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    /** The record as the client reads it; _parent_id only when set, permissions only when asked. */
    private static Map<String, Object> json(Record record, boolean withPermissions) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_id", record.id);
        json.put("user_id", record.userId);
        json.put("created_at", record.createdAt);
        json.put("updated_at", record.updatedAt);
        if (record.parentId != null) {
            json.put("_parent_id", record.parentId);
        }
        if (withPermissions) {
            Map<String, Object> permissions = new LinkedHashMap<>();
            record.permissions.forEach((name, level) -> {
                Map<String, Object> levelJson = new LinkedHashMap<>(Map.of("access", level.access));
                if (level.access.equals("open_for_users_ids")) {
                    levelJson.put("ids", level.ids);
                } else if (level.access.equals("open_for_groups")) {
                    levelJson.put("groups", level.groups);
                }
                permissions.put(name, levelJson);
            });
            json.put("permissions", permissions);
        }
        json.putAll(record.fields);
        return json;
    }
}
