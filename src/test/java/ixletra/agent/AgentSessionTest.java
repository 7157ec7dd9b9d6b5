/*
 * Tests the agent's prompt loop against in-process providers. Each test makes a fresh agent that
 * stores sessions under a JUnit temp directory and connects a provider whose invoker is wrapped to
 * record every request in seen. It then sends prompts and checks the recorded requests, the
 * returned response and the session state read back from storage. The tests cover provider
 * connection, message assembly, tool runs from code blocks and the step limit, step and session
 * modifiers, queued background sessions, the storage layout and failure handling. JUnit makes a
 * new instance for each test, so seen starts empty every time.
 */
package ixletra.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentSessionTest {
    @TempDir
    Path root;

    /**
     * The wrapper in provider(...) fills this in call order, so seen.get(0) is the first provider
     * call of a prompt and seen.size() counts provider calls.
     */
    private final List<AgentApi.ProviderRequest> seen = new ArrayList<AgentApi.ProviderRequest>();

    /**
     * The project dir holds slashes and a space so the storage test can check that it maps to the
     * folder "-tmp-my-proj".
     */
    private AgentApi.AgentHandle agent() {
        return AgentApi.agentMake(AgentApi.AgentOptions.builder()
                .sessionsRoot(root.toString()).projectDir("/tmp/my proj").build());
    }

    /**
     * Returns a builder rather than a definition so tests can add step or session modifiers before
     * build(). The name "p" and default model "m0" are the values other tests read back.
     */
    private AgentApi.ProviderDefinition.Builder provider(AgentApi.ProviderInvoker invoker) {
        return AgentApi.ProviderDefinition.builder().name("p").model("m0").invoke(request -> {
            seen.add(request);
            return invoker.invoke(request);
        });
    }

    /**
     * Flattens each message to "role:content" so that order, roles and text can be checked with
     * one list comparison.
     */
    private static List<String> contents(List<AgentApi.Message> messages) {
        return messages.stream().map(message -> message.role() + ":" + message.content()).toList();
    }

    /**
     * Takes the last listed path, and the storage test shows the list runs oldest first, so this
     * is the session of the most recent prompt.
     */
    private AgentApi.SessionSnapshot lastStored(AgentApi.AgentHandle agent) {
        List<?> paths = AgentApi.sessionsList(agent);
        return AgentApi.sessionReadState(paths.get(paths.size() - 1));
    }

    @Test
    void providerConnectCurrentAndDisconnect() {
        AgentApi.AgentHandle agent = agent();
        AgentApi.providerConnect(agent, provider(request -> "ok").build());
        assertEquals("p", ((Map<?, ?>) AgentApi.providerCurrent(agent)).get("name"));
        // The explicit name "named" wins over the definition's own name "plain", as the disconnect
        // result below shows.
        AgentApi.providerConnect(agent, "named", AgentApi.provider("plain", request -> "ok"));
        // Disconnect returns the description of the provider that was current and leaves none
        // connected.
        assertEquals("named", ((Map<?, ?>) AgentApi.providerDisconnect(agent)).get("name"));
        assertNull(AgentApi.providerCurrent(agent));
    }

    @Test
    void promptSendsSystemEarlierMessagesPromptAndModel() {
        AgentApi.AgentHandle agent = agent();
        AgentApi.providerConnect(agent, provider(request -> "reply").build());
        AgentApi.ProviderResponse response = AgentApi.promptSendResponse(AgentApi.PromptRequest.builder()
                .agent(agent).system("sys").messages(AgentApi.Message.user("before"), AgentApi.Message.assistant("earlier"))
                .prompt("now").model("m1").build());

        assertEquals("reply", response.content());
        assertEquals("now", seen.get(0).prompt());
        assertEquals("m1", seen.get(0).model());
        // The system prompt comes first, then the earlier messages in the given order, then the
        // new prompt as a user message. The request's model "m1" overrides the provider's default
        // "m0".
        assertEquals(List.of("system:sys", "user:before", "assistant:earlier", "user:now"), contents(seen.get(0).messages()));
    }

    @Test
    void codeBlocksInRepliesRunToolsUpToTheStepLimit() {
        AgentApi.AgentHandle agent = agent();
        AgentApi.toolRegister(agent, AgentToolsTest.Calc.class, "add");
        // The provider answers with two code blocks until the last message it gets has role
        // "tool", then answers "done". An unlimited run therefore makes exactly two provider
        // calls.
        AgentApi.providerConnect(agent, provider(request -> {
            AgentApi.Message last = request.messages().get(request.messages().size() - 1);
            return "tool".equals(last.role()) ? "done" : "Adding:\n```clojure\n(add 2 3)\n```\n```\n(add 1)\n```";
        }).build());

        assertEquals("done", AgentApi.promptSendResponse(AgentApi.PromptRequest.builder().agent(agent).prompt("go").build()).content());
        assertEquals(2, seen.size());
        // In the second request, index 0 is the user prompt "go", index 1 is the assistant reply
        // with the blocks and index 2 is the tool result.
        AgentApi.Message toolMessage = seen.get(1).messages().get(2);
        assertEquals("tool", toolMessage.role());
        // Both blocks ran, the one tagged clojure and the untagged one. "(add 2 3)" gave 5. The
        // wrong-arity "(add 1)" gave a quoted "No matching method add" string instead of failing
        // the prompt. The two results are joined by a newline into one tool message.
        assertTrue(toolMessage.content().startsWith("5\n\"No matching method add"), toolMessage.content());

        seen.clear();
        // With providerStepLimit(1) the first reply is returned as it is, and no second provider
        // call follows.
        AgentApi.ProviderResponse limited = AgentApi.promptSendResponse(
                AgentApi.PromptRequest.builder().agent(agent).prompt("go").providerStepLimit(1).build());
        assertTrue(limited.content().startsWith("Adding:"));
        assertEquals(1, seen.size());
    }

    @Test
    void stepAndSessionModifiersFromRequestAndProviderTakeEffect() {
        AgentApi.AgentHandle agent = agent();
        List<String> phases = new ArrayList<String>();
        // The provider's step modifier appends " P" to the response. The request's step modifier
        // sets the model to "changed" before calling next and appends " R" afterwards. The result
        // "reply changed P R" shows the request's modifier wraps the provider's: its model change
        // reaches the invoker, and its suffix lands last.
        AgentApi.providerConnect(agent, provider(request -> "reply " + request.model())
                .stepModifier((context, next) -> {
                    AgentApi.StepModifierContext done = next.apply(context);
                    return done.toBuilder().response(done.response().toBuilder()
                            .content(done.response().content() + " P").build()).build();
                })
                .sessionModifier(context -> {
                    phases.add(context.phase());
                    return appendToAssistant(context, "+p");
                }).build());
        AgentApi.ProviderResponse response = AgentApi.promptSendResponse(AgentApi.PromptRequest.builder()
                .agent(agent).prompt("hi")
                .stepModifier((context, next) -> {
                    AgentApi.StepModifierContext changed = context.toBuilder()
                            .request(context.request().toBuilder().model("changed").build()).build();
                    AgentApi.StepModifierContext done = next.apply(changed);
                    return done.toBuilder().response(done.response().toBuilder()
                            .content(done.response().content() + " R").build()).build();
                })
                .sessionModifier(context -> appendToAssistant(context, "+r")).build());

        assertEquals("reply changed P R", response.content());
        // The provider's session modifier sees start, then one message phase for each of the two
        // stored messages (user and assistant), then complete.
        assertEquals(List.of("start", "message", "message", "complete"), phases);
        // Only the stored assistant message gets "+p+r", so the provider's session modifier runs
        // before the request's. The returned response above carries no session suffix.
        assertEquals("assistant:reply changed P R+p+r", contents(lastStored(agent).messages()).get(1));
    }

    /**
     * Returns the context untouched when there is no message or the message is not from the
     * assistant, so only the assistant reply gets the suffix.
     */
    private static AgentApi.SessionModifierContext appendToAssistant(AgentApi.SessionModifierContext context, String suffix) {
        AgentApi.Message message = context.message();
        if (message == null || !"assistant".equals(message.role())) {
            return context;
        }
        return context.toBuilder().message(message.toBuilder().content(message.content() + suffix).build()).build();
    }

    @Test
    void queuedPromptRunsInTheBackgroundAndCompletes() throws InterruptedException {
        AgentApi.AgentHandle agent = agent();
        // The latch holds the provider until the test releases it, so the session can be seen
        // unfinished after promptSendSession returns. That shows the queued prompts run on another
        // thread.
        CountDownLatch release = new CountDownLatch(1);
        AgentApi.providerConnect(agent, provider(request -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "re: " + request.prompt();
        }).build());
        AgentApi.SessionHandle session = AgentApi.promptSendSession(AgentApi.PromptRequest.builder().agent(agent)
                .queuedPrompt(AgentApi.Message.user("one"), AgentApi.Message.user("two")).build());
        assertFalse(session.isCompleted());
        release.countDown();

        AgentApi.SessionSnapshot done = session.awaitCompletionState();
        assertTrue(done.completed() && session.isCompleted());
        assertNotNull(done.completedAt());
        assertTrue(done.setup().queued());
        // Queued messages run in order, each with its own provider call that uses that message as
        // the prompt, giving an alternating user and assistant transcript.
        assertEquals(List.of("user:one", "assistant:re: one", "user:two", "assistant:re: two"), contents(done.messages()));
        // sessionReadState accepts the live session handle as well as a stored path and gives the
        // same messages.
        assertEquals(contents(done.messages()), contents(AgentApi.sessionReadState(session).messages()));
    }

    @Test
    void sessionsAreStoredUnderTheProjectFolderAndListedOldestFirst() {
        AgentApi.AgentHandle agent = agent();
        assertEquals(List.of(), AgentApi.sessionsList(agent));
        AgentApi.providerConnect(agent, provider(request -> "ok").build());
        AgentApi.promptSendResponse(AgentApi.PromptRequest.builder().agent(agent).prompt("first").build());
        AgentApi.promptSendResponse(AgentApi.PromptRequest.builder().agent(agent).prompt("second").build());

        // The default root is .ixletra/sessions under the user's home. The project identifier
        // replaces the slashes and the space with "-", so "/tmp/my proj" becomes "-tmp-my-proj".
        // The no-argument form uses the working directory.
        assertEquals(Path.of(System.getProperty("user.home"), ".ixletra", "sessions").toString(), AgentApi.sessionsRootDefault());
        assertEquals("-tmp-my-proj", AgentApi.projectFolderIdentifier("/tmp/my proj"));
        assertEquals(AgentApi.projectFolderIdentifier(System.getProperty("user.dir")), AgentApi.projectFolderIdentifier());
        // The sessions directory is the sessions root joined with the project identifier of the
        // agent's projectDir.
        assertEquals(root.resolve("-tmp-my-proj").toString(), AgentApi.sessionsDirectory(agent));
        List<?> paths = AgentApi.sessionsList(agent);
        assertEquals(2, paths.size());
        // Index 0 holds the prompt "first", which is what makes the list oldest first.
        AgentApi.SessionSnapshot first = AgentApi.sessionReadState(paths.get(0));
        assertEquals("first", first.request().prompt());
        assertEquals("p", first.provider().name());
        assertTrue(first.completed());
        assertEquals(List.of("user:first", "assistant:ok"), contents(first.messages()));
    }

    @Test
    void promptSendFailsWithoutProviderAndCompletesFailedSessions() throws InterruptedException {
        AgentApi.AgentHandle agent = agent();
        // With no provider connected, promptSend fails with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> AgentApi.promptSend(AgentApi.PromptRequest.builder().agent(agent).prompt("hi").build()));
        AgentApi.providerConnect(agent, provider(request -> {
            throw new IllegalStateException("boom");
        }).build());
        // The provider's own exception type reaches the caller, yet the session is still stored,
        // with the attribute "error" holding the exception message.
        assertThrows(IllegalStateException.class,
                () -> AgentApi.promptSend(AgentApi.PromptRequest.builder().agent(agent).prompt("hi").build()));
        assertEquals("boom", lastStored(agent).attribute("error"));

        AgentApi.SessionHandle session = AgentApi.promptSendSession(AgentApi.PromptRequest.builder().agent(agent)
                .queuedPrompt(AgentApi.Message.user("one")).build());
        // A queued session that fails does not throw from awaitCompletion. The error message
        // appears under "error" in the returned map instead.
        assertEquals("boom", session.awaitCompletion().get("error"));
    }
}
