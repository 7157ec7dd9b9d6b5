import ixletra.agent.AgentApi;

import java.util.List;
import java.util.function.Function;

/**
 * Sends one prompt through an OpenAI-compatible server, lets the agent run the code block of the
 * reply with a Java tool, and prints the reply and the stored session.
 * Arguments: the server's endpoint (such as http://127.0.0.1:8080/v1) and, if it has one, its key.
 */
public final class Example {
    public static void main(String[] args) {
        AgentApi.AgentHandle agent = AgentApi.agentMake(AgentApi.AgentOptions.builder()
                .sessionsRoot("target/example-sessions").build());
        AgentApi.toolRegister(agent, "shout", (Function<Object, Object>) text -> text.toString().toUpperCase() + "!");

        AgentApi.OpenAiCompatibleOptions.Builder options = AgentApi.OpenAiCompatibleOptions.builder()
                .endpoint(args[0]).model("example-model");
        // The key is optional, so the Authorization header is added only when a second argument is
        // given.
        if (args.length > 1) {
            options.header("Authorization", "Bearer " + args[1]);
        }
        AgentApi.providerConnect(agent, AgentApi.providerOpenAiCompatible(options.build()));

        AgentApi.ProviderResponse reply = AgentApi.promptSendResponse(AgentApi.PromptRequest.builder()
                .agent(agent).prompt("Please run:\n```clojure\n(shout \"hello from the agent\")\n```").build());
        System.out.println("Reply: " + reply.content());

        List<?> sessions = AgentApi.sessionsList(agent);
        // sessionsList orders sessions oldest first, so the last entry is the session this run
        // just stored.
        Object latest = sessions.get(sessions.size() - 1);
        System.out.println("Stored session " + latest + ":");
        for (AgentApi.Message message : AgentApi.sessionReadState(latest).messages()) {
            System.out.println("  " + message.role() + ": " + message.content().replace("\n", "\n    "));
        }
    }
}
