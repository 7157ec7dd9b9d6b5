/*
 * Tests the OpenAI-compatible HTTP provider against a stub chat server. The stub comes from the
 * Clojure namespace openai-compatible-server and is started once for the class with the key
 * "secret". Each test makes an agent with temp session storage and connects a provider aimed at
 * the stub's /v1 endpoint. It then checks answers, a tool round trip over HTTP, a failing key and
 * HTTP modifiers.
 */
package ixletra.agent;

import clojure.java.api.Clojure;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenAiCompatibleProviderTest {
    private static HttpServer server;
    private static String endpoint;

    @TempDir
    Path root;

    @BeforeAll
    static void startStub() {
        // The namespace has to be required before its start var can be resolved and invoked.
        Clojure.var("clojure.core", "require").invoke(Clojure.read("openai-compatible-server"));
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the endpoint.
        server = (HttpServer) Clojure.var("openai-compatible-server", "start").invoke(0, "secret");
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @AfterAll
    static void stopStub() {
        server.stop(0);
    }

    private AgentApi.AgentHandle agent(AgentApi.OpenAiCompatibleOptions.Builder options) {
        AgentApi.AgentHandle agent = AgentApi.agentMake(AgentApi.AgentOptions.builder().sessionsRoot(root.toString()).build());
        // Sets the endpoint and model on the caller's builder, so tests only supply headers and
        // modifiers.
        AgentApi.providerConnect(agent, AgentApi.providerOpenAiCompatible(options.endpoint(endpoint).model("m1").build()));
        return agent;
    }

    private static AgentApi.ProviderResponse send(AgentApi.AgentHandle agent, String prompt) {
        return AgentApi.promptSendResponse(AgentApi.PromptRequest.builder().agent(agent).prompt(prompt).build());
    }

    @Test
    void promptGetsTheServersAnswerWithTheModelSet() {
        List<AgentApi.HttpModifierContext> answered = new ArrayList<AgentApi.HttpModifierContext>();
        AgentApi.AgentHandle agent = agent(AgentApi.OpenAiCompatibleOptions.builder()
                .header("Authorization", "Bearer secret")
                .httpModifier((context, next) -> {
                    AgentApi.HttpModifierContext done = next.apply(context);
                    answered.add(done);
                    return done;
                }));

        AgentApi.ProviderResponse response = send(agent, "hello");
        assertEquals("hello", response.content());
        assertEquals("stop", response.finishReason());
        assertEquals(200, answered.get(0).status());
        // The recorded body includes the model "m1" set through the options.
        assertTrue(answered.get(0).body().contains("\"model\":\"m1\""), answered.get(0).body());
    }

    @Test
    void codeBlockGoesRoundOverHttp() {
        AgentApi.AgentHandle agent = agent(AgentApi.OpenAiCompatibleOptions.builder().header("Authorization", "Bearer secret"));
        AgentApi.toolRegister(agent, AgentToolsTest.Calc.class, "add");

        // One prompt holding a code block makes the provider run the tool and then call the server
        // again, ending with the answer "Result: 5".
        assertEquals("Result: 5", send(agent, "```clojure\n(add 2 3)\n```").content());
        List<?> paths = AgentApi.sessionsList(agent);
        List<String> roles = AgentApi.sessionReadState(paths.get(0)).messages().stream().map(AgentApi.Message::role).toList();
        // The stored session holds the prompt, the reply with the block, the tool result and the
        // final answer, in that order.
        assertEquals(List.of("user", "assistant", "tool", "assistant"), roles);
    }

    @Test
    void wrongKeyFailsWithItsStatusAndAnHttpModifierCanSetTheKey() {
        AgentApi.AgentHandle agent = AgentApi.agentMake(AgentApi.AgentOptions.builder().sessionsRoot(root.toString()).build());
        // Builds the definition directly with kind "openai-compatible" instead of through
        // providerOpenAiCompatible, and gives it a key the stub rejects.
        AgentApi.ProviderDefinition byHand = AgentApi.ProviderDefinition.builder()
                .kind("openai-compatible").endpoint(endpoint).model("m1").header("Authorization", "Bearer wrong").build();
        AgentApi.providerConnect(agent, byHand);
        RuntimeException failure = assertThrows(RuntimeException.class, () -> send(agent, "hello"));
        // The HTTP status 401 is carried in the thrown exception's message.
        assertTrue(failure.getMessage().contains("401"), failure.getMessage());

        AgentApi.AgentHandle keyless = agent(AgentApi.OpenAiCompatibleOptions.builder()
                .httpModifier((context, next) -> next.apply(context.toBuilder()
                        .headers(Map.of("Authorization", "Bearer secret")).build())));
        assertEquals("hello", send(keyless, "hello").content());
    }
}
