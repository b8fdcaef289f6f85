// Stand-in for the LuckPerms plugin (not served by a registry here; its API is the real package):
// groups by name and users by UUID, kept in memory. Its futures complete at once, and each saved
// group or user prints its nodes.
package net.luckperms.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;

public final class StandInLuckPerms {
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<UUID, User> users = new HashMap<>();

    private final GroupManager groupManager = proxy(GroupManager.class, (p, m, a) -> switch (m.getName()) {
        case "getGroup" -> groups.get((String) a[0]);
        case "createAndLoadGroup" -> CompletableFuture.completedFuture(group((String) a[0]));
        case "saveGroup" -> save((PermissionHolder) a[0]);
        // Here and in the other proxies, any method not named in the switch throws
        // UnsupportedOperationException, where LuckPerms implements the whole interface.
        default -> throw new UnsupportedOperationException(m.getName());
    });

    @SuppressWarnings("unchecked")
    private final UserManager userManager = proxy(UserManager.class, (p, m, a) -> switch (m.getName()) {
        case "loadUser" -> CompletableFuture.completedFuture(user((UUID) a[0]));
        case "saveUser" -> save((PermissionHolder) a[0]);
        case "modifyUser" -> {
            User user = user((UUID) a[0]);
            ((Consumer<User>) a[1]).accept(user);
            yield save(user);
        }
        default -> throw new UnsupportedOperationException(m.getName());
    });

    private final NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (p, m, a) -> switch (m.getName()) {
        case "forInheritance" -> builder(InheritanceNode.Builder.class, InheritanceNode.class);
        case "forPrefix" -> builder(PrefixNode.Builder.class, PrefixNode.class);
        default -> throw new UnsupportedOperationException(m.getName());
    });

    private final LuckPerms api = proxy(LuckPerms.class, (p, m, a) -> switch (m.getName()) {
        case "getGroupManager" -> groupManager;
        case "getUserManager" -> userManager;
        case "getNodeBuilderRegistry" -> builders;
        default -> throw new UnsupportedOperationException(m.getName());
    });

    /** LuckPerms has loaded: the provider hands out a new, empty instance. */
    public static void load() {
        StandInLuckPerms luckPerms = new StandInLuckPerms();
        luckPerms.group("default");
        LuckPermsProvider.register(luckPerms.api);
    }

    /** LuckPerms is not loaded: the provider throws. */
    public static void unload() {
        LuckPermsProvider.unregister();
    }

    private Group group(String name) {
        return groups.computeIfAbsent(name, n -> holder(Group.class, "group " + n));
    }

    /** A user seen for the first time inherits the default group, as in LuckPerms. */
    private User user(UUID id) {
        return users.computeIfAbsent(id, k -> {
            User user = holder(User.class, "user " + id);
            user.data().add(node(InheritanceNode.class, "default", 0));
            return user;
        });
    }

    private static CompletableFuture<Void> save(PermissionHolder holder) {
        System.out.println("[LuckPerms] Saved " + holder + ": " + holder.getNodes().stream().map(Node::getKey).toList());
        return CompletableFuture.completedFuture(null);
    }

    /** A user or a group: a set of nodes that data() changes and getNodes reads. */
    private static <H extends PermissionHolder> H holder(Class<H> type, String label) {
        Set<Node> nodes = new LinkedHashSet<>();
        NodeMap data = proxy(NodeMap.class, (p, m, a) -> switch (m.getName()) {
            case "add" -> nodes.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "remove" -> nodes.remove(a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            default -> throw new UnsupportedOperationException(m.getName());
        });
        return proxy(type, (p, m, a) -> switch (m.getName()) {
            case "data" -> data;
            case "getNodes" -> a == null ? List.copyOf(nodes) : nodes.stream().filter(((NodeType<?>) a[0])::matches).toList();
            case "toString" -> label;
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    /** Builds an inheritance node from its group, or a prefix node from its prefix and priority. */
    private static Object builder(Class<?> type, Class<? extends Node> nodeType) {
        Object[] value = {"", 0};
        return proxy(type, (p, m, a) -> switch (m.getName()) {
            case "group", "prefix" -> {
                value[0] = a[0];
                yield p;
            }
            case "priority" -> {
                value[1] = a[0];
                yield p;
            }
            case "build" -> node(nodeType, (String) value[0], (int) value[1]);
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    /** A node is equal to another of the same key: group.NAME, or prefix.PRIORITY.VALUE. */
    private static <N extends Node> N node(Class<N> type, String value, int priority) {
        String key = type == InheritanceNode.class ? "group." + value : "prefix." + priority + "." + value;
        return proxy(type, (p, m, a) -> switch (m.getName()) {
            case "getKey", "toString" -> key;
            case "getGroupName", "getMetaValue" -> value;
            case "getPriority" -> priority;
            case "equals" -> a[0] instanceof Node other && other.getKey().equals(key);
            case "hashCode" -> key.hashCode();
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
