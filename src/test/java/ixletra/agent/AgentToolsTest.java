/*
 * Tests tool registration and evaluation. A tool can be registered as a map, as a named function,
 * as every public static method of a class, or as one chosen method with an optional new name.
 * Tools are listed by name, looked up, unregistered, and called from Clojure source through
 * stringEval, which keeps a separate namespace per agent. Calc is the fixture class, and
 * AgentSessionTest uses it too.
 */
package ixletra.agent;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentToolsTest {
    /**
     * Has two public static methods, so registering the whole class gives the tools "add" and
     * "twice".
     */
    public static final class Calc {
        public static int add(int a, int b) {
            return a + b;
        }

        public static String twice(String text) {
            return text + text;
        }
    }

    private static List<?> names(AgentApi.AgentHandle agent) {
        return AgentApi.toolsList(agent).stream().map(tool -> ((Map<?, ?>) tool).get("name")).toList();
    }

    @Test
    void agentMakeMergesOptionsWithTheLaterWinning() {
        AgentApi.AgentOptions first = AgentApi.AgentOptions.builder().sessionsRoot("/tmp/a").projectDir("/tmp/p").build();
        AgentApi.AgentOptions second = AgentApi.AgentOptions.builder().sessionsRoot("/tmp/b").build();
        // Later options override earlier ones key by key: sessionsRoot comes from second, while
        // projectDir is kept from first.
        assertEquals("/tmp/b/-tmp-p", AgentApi.sessionsDirectory(AgentApi.agentMake(first, second)));
        assertEquals("/tmp/a/-tmp-p", AgentApi.sessionsDirectory(AgentApi.agentMake(first)));
        // With no options, an agent starts with no tools.
        assertEquals(List.of(), AgentApi.toolsList(AgentApi.agentMake()));
    }

    @Test
    void toolRegisterInEveryFormListsAndLooksUpByName() {
        AgentApi.AgentHandle agent = AgentApi.agentMake();
        Function<Object, Object> shout = text -> text + "!";
        AgentApi.toolRegister(agent, AgentApi.mapOf("name", "echo", "invoke", (Function<Object, Object>) x -> x));
        AgentApi.toolRegister(agent, "shout", shout);
        AgentApi.toolRegister(agent, Calc.class);
        AgentApi.toolRegister(agent, Math.class, "abs");
        // The four-argument form registers Calc.add under the name "plus". It returns a list of
        // the registered tool maps, whose "method" is the Java method name.
        List<?> registered = (List<?>) AgentApi.toolRegister(agent, "plus", Calc.class, "add");

        assertEquals("add", ((Map<?, ?>) registered.get(0)).get("method"));
        // Names come back in alphabetical order here, not in registration order.
        assertEquals(List.of("abs", "add", "echo", "plus", "shout", "twice"), names(agent));
        assertEquals(Calc.class, ((Map<?, ?>) AgentApi.toolLookup(agent, "plus")).get("class"));
        assertNull(AgentApi.toolLookup(agent, "missing"));
        // Each form can be called from source: plus is the renamed add, shout is the function,
        // twice comes from registering the whole class and abs comes from Math.
        assertEquals(List.of(5L, "hi!", "abab", 3), List.of(
                AgentApi.stringEval(agent, "(long (plus 2 3))"),
                AgentApi.stringEval(agent, "(str (shout \"hi\"))"),
                AgentApi.stringEval(agent, "(twice \"ab\")"),
                AgentApi.stringEval(agent, "(abs -3)")));
    }

    @Test
    void toolUnregisterRemovesJustThoseToolsFromListAndEvaluation() {
        AgentApi.AgentHandle agent = AgentApi.agentMake();
        AgentApi.toolRegister(agent, Calc.class);
        AgentApi.toolRegister(agent, "plus", Calc.class, "add");
        AgentApi.toolRegister(agent, "shout", (Function<Object, Object>) text -> text + "!");

        // Unregistering by name returns the removed tools, one here, after which calling that tool
        // fails.
        assertEquals(1, ((List<?>) AgentApi.toolUnregister(agent, "shout")).size());
        assertThrows(RuntimeException.class, () -> AgentApi.stringEval(agent, "(shout 1)"));
        // Removes two tools: the class's "add" and "plus", which both point at Calc.add. Only
        // "twice" is left.
        assertEquals(2, ((List<?>) AgentApi.toolUnregister(agent, Calc.class, "add")).size());
        assertEquals(List.of("twice"), names(agent));
        // The class-only form removes the remaining tools taken from that class.
        AgentApi.toolUnregister(agent, Calc.class);
        assertEquals(List.of(), names(agent));
    }

    @Test
    void stringEvalCallsToolsInTheAgentsOwnNamespace() {
        AgentApi.AgentHandle agent = AgentApi.agentMake();
        AgentApi.AgentHandle other = AgentApi.agentMake();
        AgentApi.toolRegister(agent, Calc.class, "add");
        AgentApi.toolRegister(agent, "str", (Function<Object, Object>) text -> "tool " + text);

        // Several forms run in sequence and the last value is returned. The def binding is visible
        // to the later form.
        assertEquals(5, AgentApi.stringEval(agent, "(def x 2) (add x 3)"));
        // A tool named str shadows the core str only in this agent. The other agent still gets the
        // core function and has no add.
        assertEquals("tool hi", AgentApi.stringEval(agent, "(str \"hi\")"));
        assertEquals("hi", AgentApi.stringEval(other, "(str \"hi\")"));
        assertThrows(RuntimeException.class, () -> AgentApi.stringEval(other, "(add 2 3)"));
        // Unbalanced source fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> AgentApi.stringEval(agent, "(add 2"));
    }
}
