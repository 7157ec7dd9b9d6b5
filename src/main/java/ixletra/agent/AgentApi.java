/*
 * Bridges Java callers to functions in the ixletra.agent.main, session and provider namespaces,
 * which the static initializer loads and resolves once. Each public entry point converts its
 * arguments with toClojure, invokes one var and converts the result back with toJava. Agent and
 * session objects stay opaque inside AgentHandle and SessionHandle. The value types are immutable
 * string-keyed attribute maps made by builders; on conversion their keys become keywords, and any
 * Java callback they hold is wrapped in an AFn that converts in both directions on every call.
 * Dereferenceable results come back as a SessionHandle, which is read by polling snapshots.
 */
package ixletra.agent;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IDeref;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Symbol;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds only static members, so the public API is reached through static calls such as
 * AgentApi.agentMake().
 */
public final class AgentApi {
    /**
     * These two initializers run before the static block below because static initializers execute
     * in source order, and requireNamespace already needs REQUIRE when the block starts.
     */
    private static final IFn REQUIRE = Clojure.var("clojure.core", "require");
    private static final IFn DEREF = Clojure.var("clojure.core", "deref");

    /**
     * Each field keeps the resolved var, and calling it invokes whatever function the var is bound
     * to at that moment. All are final and assigned once in the static block.
     */
    private static final IFn AGENT_MAKE;
    private static final IFn TOOLS_LIST;
    private static final IFn TOOL_LOOKUP;
    private static final IFn TOOL_REGISTER;
    private static final IFn TOOL_UNREGISTER;
    private static final IFn STRING_EVAL;
    private static final IFn PROVIDER_CONNECT;
    private static final IFn PROVIDER_DISCONNECT;
    private static final IFn PROVIDER_CURRENT;
    private static final IFn SESSIONS_ROOT_DEFAULT;
    private static final IFn PROJECT_FOLDER_IDENTIFIER;
    private static final IFn SESSIONS_DIRECTORY;
    private static final IFn SESSIONS_LIST;
    private static final IFn SESSION_READ;
    private static final IFn PROMPT_SEND;
    private static final IFn PROVIDER_OPENAI_COMPATIBLE;

    static {
        // Namespaces are loaded before their vars are looked up.
        requireNamespace("ixletra.agent.main");
        requireNamespace("ixletra.agent.session");
        requireNamespace("ixletra.agent.provider");
        AGENT_MAKE = Clojure.var("ixletra.agent.main", "agent-make");
        TOOLS_LIST = Clojure.var("ixletra.agent.main", "tools-list");
        TOOL_LOOKUP = Clojure.var("ixletra.agent.main", "tool-lookup");
        TOOL_REGISTER = Clojure.var("ixletra.agent.main", "tool-register!");
        TOOL_UNREGISTER = Clojure.var("ixletra.agent.main", "tool-unregister!");
        STRING_EVAL = Clojure.var("ixletra.agent.main", "string-eval");
        PROVIDER_CONNECT = Clojure.var("ixletra.agent.session", "provider-connect!");
        PROVIDER_DISCONNECT = Clojure.var("ixletra.agent.session", "provider-disconnect!");
        PROVIDER_CURRENT = Clojure.var("ixletra.agent.session", "provider-current");
        SESSIONS_ROOT_DEFAULT = Clojure.var("ixletra.agent.session", "sessions-root-default");
        PROJECT_FOLDER_IDENTIFIER = Clojure.var("ixletra.agent.session", "project-folder-identifier");
        SESSIONS_DIRECTORY = Clojure.var("ixletra.agent.session", "sessions-directory");
        SESSIONS_LIST = Clojure.var("ixletra.agent.session", "sessions-list");
        SESSION_READ = Clojure.var("ixletra.agent.session", "session-read");
        PROMPT_SEND = Clojure.var("ixletra.agent.session", "prompt-send!");
        PROVIDER_OPENAI_COMPATIBLE = Clojure.var("ixletra.agent.provider", "provider-openai-compatible");
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private AgentApi() {
    }

    /**
     * Lets toClojure turn any value type into its Clojure form without knowing its concrete class.
     * Only StructuredValue implements it here.
     */
    private interface ClojureConvertible {
        Object toClojureValue();
    }

    /**
     * Java-side provider call. When a ProviderDefinition holding one is converted,
     * wrapProviderInvoker turns it into a one-argument AFn that receives the Clojure request as a
     * ProviderRequest. Whatever it returns goes back through toClojure, so a plain String reaches
     * Clojure as a String and a ProviderResponse as a map.
     */
    @FunctionalInterface
    public interface ProviderInvoker {
        Object invoke(ProviderRequest request);
    }

    /**
     * Middleware-shaped hook. The Clojure side calls it with a context and a handler, and the
     * handler reaches Java as next, which converts a context to Clojure, runs that handler and
     * converts its result back. Whether and when next is called is left to the implementation.
     */
    @FunctionalInterface
    public interface StepModifier {
        StepModifierContext modify(StepModifierContext context,
                                   Function<StepModifierContext, StepModifierContext> next);
    }

    /**
     * Takes a single context with no next function, unlike the step and HTTP modifiers, and its
     * result is converted back to a Clojure map.
     */
    @FunctionalInterface
    public interface SessionModifier {
        SessionModifierContext modify(SessionModifierContext context);
    }

    /**
     * Same two-argument shape as StepModifier, but over HttpModifierContext. The next function is
     * built by wrapHttpHandler.
     */
    @FunctionalInterface
    public interface HttpModifier {
        HttpModifierContext modify(HttpModifierContext context,
                                   Function<HttpModifierContext, HttpModifierContext> next);
    }

    /**
     * Base for all value types. Attribute keys are the Clojure keyword names without the colon, so
     * "finish-reason" here maps to :finish-reason there. The typed getters never throw on a
     * missing key: they return null, false or an empty list.
     */
    private static abstract class StructuredValue implements ClojureConvertible {
        private final Map<String, Object> data;

        protected StructuredValue(Map<String, Object> data) {
            // Copies its input, so later changes to a builder or a caller's map do not show
            // through. The copy is shallow, so nested lists and maps are shared with the source.
            this.data = immutableMap(data);
        }

        protected final Map<String, Object> rawData() {
            return data;
        }

        /**
         * Returns the unmodifiable map itself. It is the only way to read attributes that have no
         * typed getter, such as "system" or "agent" on a PromptRequest.
         */
        public final Map<String, Object> attributes() {
            return rawData();
        }

        public final Object attribute(String key) {
            return rawData().get(key);
        }

        /**
         * Converts any non-null value with String.valueOf, so a Long 7 read back from Clojure
         * becomes "7". An absent key gives null.
         */
        protected final String stringAttribute(String key) {
            return stringValue(attribute(key));
        }

        /**
         * Clojure integers arrive as Long, so any Number is narrowed with intValue (3L gives 3). A
         * non-number such as the string "3" gives null.
         */
        protected final Integer integerAttribute(String key) {
            return integerValue(attribute(key));
        }

        /**
         * Only Boolean.TRUE counts. A missing key, null or the string "true" all read as false.
         */
        protected final boolean booleanAttribute(String key) {
            return Boolean.TRUE.equals(attribute(key));
        }

        protected final Map<String, Object> mapAttribute(String key) {
            return mapValue(attribute(key));
        }

        /**
         * The conversion runs on every call. Nested values, including other StructuredValues and
         * callbacks, are converted recursively by toClojureMap.
         */
        @Override
        public Object toClojureValue() {
            return toClojureMap(rawData());
        }
    }

    /**
     * The self type B lets the inherited attribute() return the concrete Builder, so generic and
     * typed setters chain freely. The map is a LinkedHashMap, which keeps attributes in insertion
     * order.
     */
    private static abstract class StructuredBuilder<T extends StructuredValue, B extends StructuredBuilder<T, B>> {
        protected final LinkedHashMap<String, Object> data;

        protected StructuredBuilder() {
            this.data = new LinkedHashMap<String, Object>();
        }

        /**
         * Used by toBuilder. Copying here means edits made through the builder never reach the
         * immutable value it came from.
         */
        protected StructuredBuilder(Map<String, Object> data) {
            this.data = new LinkedHashMap<String, Object>(data);
        }

        protected abstract B self();

        protected abstract T buildValue(Map<String, Object> data);

        /**
         * A null value removes the key instead of storing null, so passing null to any setter
         * clears that attribute and maps filled through setters hold no null values.
         */
        public B attribute(String name, Object value) {
            if (value == null) {
                data.remove(name);
            } else {
                data.put(name, value);
            }
            return self();
        }

        /**
         * The value's constructor copies this map, so the builder can be changed and built again
         * without affecting values already built.
         */
        public T build() {
            return buildValue(data);
        }
    }

    /**
     * Opaque wrapper around the object returned by agent-make. There are no accessors; unwrapAgent
     * and toClojure hand the delegate back to Clojure when the handle is passed in.
     */
    public static final class AgentHandle {
        private final Object delegate;

        private AgentHandle(Object delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Wraps a dereferenceable result of prompt-send!, as chosen by wrapResult. Its state is read
     * by dereferencing, never cached here.
     */
    public static final class SessionHandle {
        private final Object delegate;

        private SessionHandle(Object delegate) {
            this.delegate = delegate;
        }

        /**
         * Dereferences and deep-converts on every call, so each snapshot is a fresh map with
         * string keys. If the dereferenced value is not a map, the cast throws ClassCastException.
         */
        public Map<String, Object> snapshot() {
            return (Map<String, Object>) toJava(DEREF.invoke(delegate));
        }

        public SessionSnapshot snapshotState() {
            return SessionSnapshot.fromValue(snapshot());
        }

        /**
         * Converts the whole snapshot just to read the "completed?" key, which comes from the
         * keyword :completed?.
         */
        public boolean isCompleted() {
            return Boolean.TRUE.equals(snapshot().get("completed?"));
        }

        /**
         * Polls every 10 ms with no timeout, so it blocks until completion or until Thread.sleep
         * is interrupted. For example, a session that completes 35 ms in is seen on about the
         * fifth poll. It returns the snapshot that showed completion, so the caller gets that
         * state without a further dereference.
         */
        public Map<String, Object> awaitCompletion() throws InterruptedException {
            while (true) {
                Map<String, Object> current = snapshot();
                if (Boolean.TRUE.equals(current.get("completed?"))) {
                    return current;
                }
                Thread.sleep(10L);
            }
        }

        public SessionSnapshot awaitCompletionState() throws InterruptedException {
            return SessionSnapshot.fromValue(awaitCompletion());
        }
    }

    /**
     * Options for agent-make. Only "project-dir" and "sessions-root" have typed accessors; other
     * keys can be added through attribute().
     */
    public static final class AgentOptions extends StructuredValue {
        private AgentOptions(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Unlike most fromValue methods, it does not return an existing instance: it always
         * copies. Null gives empty options, and a non-map value throws IllegalArgumentException
         * from mapValue.
         */
        public static AgentOptions fromValue(Object value) {
            return new AgentOptions(mapValue(value));
        }

        public String projectDir() {
            return stringAttribute("project-dir");
        }

        public String sessionsRoot() {
            return stringAttribute("sessions-root");
        }

        /**
         * Carries every attribute, including those set through the generic attribute() method.
         */
        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<AgentOptions, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected AgentOptions buildValue(Map<String, Object> data) {
                return new AgentOptions(data);
            }

            public Builder projectDir(String projectDir) {
                return attribute("project-dir", projectDir);
            }

            public Builder sessionsRoot(String sessionsRoot) {
                return attribute("sessions-root", sessionsRoot);
            }
        }
    }

    public static final class Message extends StructuredValue {
        private Message(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Order of checks: an existing Message is returned unchanged, and a bare String becomes a
         * user message, so "hi" gives {role=user, content=hi}. Anything else must be map-like.
         * This lets messageList accept lists that mix strings, messages and maps.
         */
        public static Message fromValue(Object value) {
            if (value instanceof Message) {
                return (Message) value;
            }
            if (value instanceof String) {
                return user((String) value);
            }
            return new Message(mapValue(value));
        }

        /**
         * These factories store the role as a String. toClojureMapValue turns it into a keyword
         * (:system, :user and so on) when converted, and toJava turns it back into a String.
         */
        public static Message system(String content) {
            return builder().role("system").content(content).build();
        }

        public static Message user(String content) {
            return builder().role("user").content(content).build();
        }

        public static Message assistant(String content) {
            return builder().role("assistant").content(content).build();
        }

        public static Message tool(String content) {
            return builder().role("tool").content(content).build();
        }

        public String role() {
            return stringAttribute("role");
        }

        public String content() {
            return stringAttribute("content");
        }

        public String at() {
            return stringAttribute("at");
        }

        public String provider() {
            return stringAttribute("provider");
        }

        public String finishReason() {
            return stringAttribute("finish-reason");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<Message, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected Message buildValue(Map<String, Object> data) {
                return new Message(data);
            }

            public Builder role(String role) {
                return attribute("role", role);
            }

            public Builder content(String content) {
                return attribute("content", content);
            }

            public Builder at(String at) {
                return attribute("at", at);
            }

            public Builder provider(String provider) {
                return attribute("provider", provider);
            }

            public Builder finishReason(String finishReason) {
                return attribute("finish-reason", finishReason);
            }
        }
    }

    /**
     * The request handed to a ProviderInvoker and carried inside step and HTTP contexts.
     */
    public static final class ProviderRequest extends StructuredValue {
        private ProviderRequest(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static ProviderRequest fromValue(Object value) {
            if (value instanceof ProviderRequest) {
                return (ProviderRequest) value;
            }
            return new ProviderRequest(mapValue(value));
        }

        public String prompt() {
            return stringAttribute("prompt");
        }

        public String model() {
            return stringAttribute("model");
        }

        /**
         * Each element goes through Message.fromValue, so string elements become user messages. A
         * missing "messages" key gives an empty list.
         */
        public List<Message> messages() {
            return messageList(attribute("messages"));
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<ProviderRequest, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected ProviderRequest buildValue(Map<String, Object> data) {
                return new ProviderRequest(data);
            }

            public Builder prompt(String prompt) {
                return attribute("prompt", prompt);
            }

            public Builder model(String model) {
                return attribute("model", model);
            }

            /**
             * Copies the caller's list, so later changes to it do not alter the builder. On
             * conversion the list becomes a Clojure vector.
             */
            public Builder messages(List<Message> messages) {
                return attribute("messages", new ArrayList<Message>(messages));
            }

            public Builder messages(Message... messages) {
                return messages(Arrays.asList(messages));
            }
        }
    }

    public static final class ProviderResponse extends StructuredValue {
        private ProviderResponse(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Order of checks: an existing instance is returned unchanged, a String becomes the
         * content, and a map or other value type supplies the attributes. Any other value is kept
         * under "value", so 42 gives {value=42}.
         */
        public static ProviderResponse fromValue(Object value) {
            if (value instanceof ProviderResponse) {
                return (ProviderResponse) value;
            }
            if (value instanceof String) {
                return builder().content((String) value).build();
            }
            if (value instanceof Map || value instanceof StructuredValue) {
                return new ProviderResponse(mapValue(value));
            }
            return builder().attribute("value", toJava(value)).build();
        }

        public String content() {
            return stringAttribute("content");
        }

        public String finishReason() {
            return stringAttribute("finish-reason");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<ProviderResponse, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected ProviderResponse buildValue(Map<String, Object> data) {
                return new ProviderResponse(data);
            }

            public Builder content(String content) {
                return attribute("content", content);
            }

            public Builder finishReason(String finishReason) {
                return attribute("finish-reason", finishReason);
            }
        }
    }

    /**
     * A provider description that may carry Java callbacks; these are wrapped into AFns only when
     * the definition is converted to Clojure.
     */
    public static final class ProviderDefinition extends StructuredValue {
        private ProviderDefinition(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Null stays null here, unlike most fromValue methods, which yield an empty value. That is
         * why provider() on the contexts and the snapshot can return null.
         */
        public static ProviderDefinition fromValue(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof ProviderDefinition) {
                return (ProviderDefinition) value;
            }
            return new ProviderDefinition(mapValue(value));
        }

        public String name() {
            return stringAttribute("name");
        }

        public String kind() {
            return stringAttribute("kind");
        }

        public String endpoint() {
            return stringAttribute("endpoint");
        }

        public String model() {
            return stringAttribute("model");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<ProviderDefinition, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected ProviderDefinition buildValue(Map<String, Object> data) {
                return new ProviderDefinition(data);
            }

            public Builder name(String name) {
                return attribute("name", name);
            }

            public Builder kind(String kind) {
                return attribute("kind", kind);
            }

            public Builder endpoint(String endpoint) {
                return attribute("endpoint", endpoint);
            }

            public Builder model(String model) {
                return attribute("model", model);
            }

            /**
             * Stored as the ProviderInvoker object itself; toClojure wraps it under :invoke at
             * conversion time.
             */
            public Builder invoke(ProviderInvoker invoke) {
                return attribute("invoke", invoke);
            }

            public Builder stepModifier(StepModifier stepModifier) {
                return attribute("step-modifier", stepModifier);
            }

            public Builder sessionModifier(SessionModifier sessionModifier) {
                return attribute("session-modifier", sessionModifier);
            }

            /**
             * Replaces any earlier headers with a copy of the given map.
             */
            public Builder headers(Map<String, String> headers) {
                return attribute("headers", new LinkedHashMap<String, String>(headers));
            }

            /**
             * Rebuilds from the current "headers" attribute, so earlier headers survive. headerMap
             * turns every key and value into a String. header("A","1") then header("B","2") gives
             * {A=1, B=2}, and repeating a name replaces its value in place.
             */
            public Builder header(String name, String value) {
                Map<String, String> headers = headerMap(data.get("headers"));
                headers.put(name, value);
                return attribute("headers", headers);
            }

            public Builder httpModifier(HttpModifier httpModifier) {
                return attribute("http-modifier", httpModifier);
            }
        }
    }

    /**
     * Options for prompt-send!. The "prompt" key holds either a String or a list of messages, and
     * the two getters below split those cases.
     */
    public static final class PromptRequest extends StructuredValue {
        private PromptRequest(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static PromptRequest fromValue(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof PromptRequest) {
                return (PromptRequest) value;
            }
            return new PromptRequest(mapValue(value));
        }

        /**
         * Returns the String form only. A list-valued prompt reads as null.
         */
        public String prompt() {
            Object value = attribute("prompt");
            return value instanceof String ? (String) value : null;
        }

        /**
         * The opposite of prompt(): a String prompt or a missing key gives an empty list, and
         * anything else is read as messages.
         */
        public List<Message> queuedPrompt() {
            Object value = attribute("prompt");
            if (value instanceof String) {
                return Collections.emptyList();
            }
            return messageList(value);
        }

        public List<Message> messages() {
            return messageList(attribute("messages"));
        }

        public String model() {
            return stringAttribute("model");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<PromptRequest, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected PromptRequest buildValue(Map<String, Object> data) {
                return new PromptRequest(data);
            }

            /**
             * Stored as the handle; toClojure unwraps it to the delegate when the request is sent.
             */
            public Builder agent(AgentHandle agent) {
                return attribute("agent", agent);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }

            public Builder prompt(String prompt) {
                return attribute("prompt", prompt);
            }

            /**
             * Writes the same "prompt" key as prompt(String), so whichever of the two is called
             * last wins.
             */
            public Builder queuedPrompt(List<Message> messages) {
                return attribute("prompt", new ArrayList<Message>(messages));
            }

            public Builder queuedPrompt(Message... messages) {
                return queuedPrompt(Arrays.asList(messages));
            }

            public Builder messages(List<Message> messages) {
                return attribute("messages", new ArrayList<Message>(messages));
            }

            public Builder messages(Message... messages) {
                return messages(Arrays.asList(messages));
            }

            /**
             * There is no getter for "system"; read it back with attribute("system").
             */
            public Builder system(String system) {
                return attribute("system", system);
            }

            public Builder model(String model) {
                return attribute("model", model);
            }

            /**
             * Has no getter either, and passing null removes the limit.
             */
            public Builder providerStepLimit(Integer providerStepLimit) {
                return attribute("provider-step-limit", providerStepLimit);
            }

            public Builder stepModifier(StepModifier stepModifier) {
                return attribute("step-modifier", stepModifier);
            }

            public Builder sessionModifier(SessionModifier sessionModifier) {
                return attribute("session-modifier", sessionModifier);
            }
        }
    }

    /**
     * Typed view of the "setup" entry of a session snapshot.
     */
    public static final class SessionSetup extends StructuredValue {
        private SessionSetup(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static SessionSetup fromValue(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof SessionSetup) {
                return (SessionSetup) value;
            }
            return new SessionSetup(mapValue(value));
        }

        public String projectDir() {
            return stringAttribute("project-dir");
        }

        public String sessionsDirectory() {
            return stringAttribute("sessions-directory");
        }

        /**
         * True only when "queued?" holds Boolean.TRUE, so a missing key reads as false.
         */
        public boolean queued() {
            return booleanAttribute("queued?");
        }

        public ProviderDefinition provider() {
            return ProviderDefinition.fromValue(attribute("provider"));
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<SessionSetup, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected SessionSetup buildValue(Map<String, Object> data) {
                return new SessionSetup(data);
            }

            public Builder projectDir(String projectDir) {
                return attribute("project-dir", projectDir);
            }

            public Builder sessionsDirectory(String sessionsDirectory) {
                return attribute("sessions-directory", sessionsDirectory);
            }

            /**
             * The boolean is autoboxed and never null, so queued(false) keeps an explicit false
             * entry instead of removing the key.
             */
            public Builder queued(boolean queued) {
                return attribute("queued?", queued);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }
        }
    }

    /**
     * Typed view of a SessionHandle snapshot. Nested getters convert again on each call, with no
     * caching.
     */
    public static final class SessionSnapshot extends StructuredValue {
        private SessionSnapshot(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static SessionSnapshot fromValue(Object value) {
            if (value instanceof SessionSnapshot) {
                return (SessionSnapshot) value;
            }
            return new SessionSnapshot(mapValue(value));
        }

        public String id() {
            return stringAttribute("id");
        }

        /**
         * Null-preserving fields (setup, provider, request) return null when absent, while
         * messages() returns an empty list.
         */
        public SessionSetup setup() {
            return SessionSetup.fromValue(attribute("setup"));
        }

        public ProviderDefinition provider() {
            return ProviderDefinition.fromValue(attribute("provider"));
        }

        public PromptRequest request() {
            return PromptRequest.fromValue(attribute("request"));
        }

        public String startedAt() {
            return stringAttribute("started-at");
        }

        public boolean completed() {
            return booleanAttribute("completed?");
        }

        public List<Message> messages() {
            return messageList(attribute("messages"));
        }

        public String completedAt() {
            return stringAttribute("completed-at");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<SessionSnapshot, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected SessionSnapshot buildValue(Map<String, Object> data) {
                return new SessionSnapshot(data);
            }

            public Builder id(String id) {
                return attribute("id", id);
            }

            public Builder setup(SessionSetup setup) {
                return attribute("setup", setup);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }

            public Builder request(PromptRequest request) {
                return attribute("request", request);
            }

            public Builder startedAt(String startedAt) {
                return attribute("started-at", startedAt);
            }

            public Builder completed(boolean completed) {
                return attribute("completed?", completed);
            }

            public Builder messages(List<Message> messages) {
                return attribute("messages", new ArrayList<Message>(messages));
            }

            public Builder messages(Message... messages) {
                return messages(Arrays.asList(messages));
            }

            public Builder completedAt(String completedAt) {
                return attribute("completed-at", completedAt);
            }
        }
    }

    /**
     * Has no typed getters; its attributes, including headers and any HttpModifier, are only
     * consumed by provider-openai-compatible.
     */
    public static final class OpenAiCompatibleOptions extends StructuredValue {
        private OpenAiCompatibleOptions(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static OpenAiCompatibleOptions fromValue(Object value) {
            if (value instanceof OpenAiCompatibleOptions) {
                return (OpenAiCompatibleOptions) value;
            }
            return new OpenAiCompatibleOptions(mapValue(value));
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<OpenAiCompatibleOptions, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected OpenAiCompatibleOptions buildValue(Map<String, Object> data) {
                return new OpenAiCompatibleOptions(data);
            }

            public Builder name(String name) {
                return attribute("name", name);
            }

            public Builder endpoint(String endpoint) {
                return attribute("endpoint", endpoint);
            }

            public Builder model(String model) {
                return attribute("model", model);
            }

            public Builder headers(Map<String, String> headers) {
                return attribute("headers", new LinkedHashMap<String, String>(headers));
            }

            /**
             * Same merge rule as ProviderDefinition.Builder.header: existing headers are copied as
             * strings, then the new one is added or replaced.
             */
            public Builder header(String name, String value) {
                Map<String, String> headers = headerMap(data.get("headers"));
                headers.put(name, value);
                return attribute("headers", headers);
            }

            public Builder httpModifier(HttpModifier httpModifier) {
                return attribute("http-modifier", httpModifier);
            }
        }
    }

    /**
     * Context passed through the step modifier chain.
     */
    public static final class StepModifierContext extends StructuredValue {
        private StepModifierContext(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static StepModifierContext fromValue(Object value) {
            if (value instanceof StepModifierContext) {
                return (StepModifierContext) value;
            }
            return new StepModifierContext(mapValue(value));
        }

        public ProviderDefinition provider() {
            return ProviderDefinition.fromValue(attribute("provider"));
        }

        /**
         * A missing request gives an empty ProviderRequest, while a missing response below gives
         * null, so a context without a response can be told apart from one with an empty response.
         */
        public ProviderRequest request() {
            return ProviderRequest.fromValue(attribute("request"));
        }

        public ProviderResponse response() {
            Object value = attribute("response");
            return value == null ? null : ProviderResponse.fromValue(value);
        }

        public SessionSnapshot session() {
            return SessionSnapshot.fromValue(attribute("session"));
        }

        public Integer step() {
            return integerAttribute("step");
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<StepModifierContext, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected StepModifierContext buildValue(Map<String, Object> data) {
                return new StepModifierContext(data);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }

            public Builder request(ProviderRequest request) {
                return attribute("request", request);
            }

            public Builder response(ProviderResponse response) {
                return attribute("response", response);
            }

            public Builder session(SessionSnapshot session) {
                return attribute("session", session);
            }

            public Builder step(Integer step) {
                return attribute("step", step);
            }
        }
    }

    /**
     * Context given to a SessionModifier. "phase" arrives as a String even when Clojure used a
     * keyword, because toJava drops the colon.
     */
    public static final class SessionModifierContext extends StructuredValue {
        private SessionModifierContext(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static SessionModifierContext fromValue(Object value) {
            if (value instanceof SessionModifierContext) {
                return (SessionModifierContext) value;
            }
            return new SessionModifierContext(mapValue(value));
        }

        public String phase() {
            return stringAttribute("phase");
        }

        public SessionSnapshot session() {
            return SessionSnapshot.fromValue(attribute("session"));
        }

        public ProviderDefinition provider() {
            return ProviderDefinition.fromValue(attribute("provider"));
        }

        public PromptRequest request() {
            return PromptRequest.fromValue(attribute("request"));
        }

        /**
         * These three getters keep absence as null rather than building empty values.
         */
        public ProviderRequest providerRequest() {
            Object value = attribute("provider-request");
            return value == null ? null : ProviderRequest.fromValue(value);
        }

        public ProviderResponse providerResponse() {
            Object value = attribute("provider-response");
            return value == null ? null : ProviderResponse.fromValue(value);
        }

        public Message message() {
            Object value = attribute("message");
            return value == null ? null : Message.fromValue(value);
        }

        public Integer step() {
            return integerAttribute("step");
        }

        /**
         * Elements are left as the plain Java objects toJava produced, with no typed conversion. A
         * single non-list value comes back as a one-element list.
         */
        public List<Object> toolResults() {
            return objectList(attribute("tool-results"));
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<SessionModifierContext, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected SessionModifierContext buildValue(Map<String, Object> data) {
                return new SessionModifierContext(data);
            }

            public Builder phase(String phase) {
                return attribute("phase", phase);
            }

            public Builder session(SessionSnapshot session) {
                return attribute("session", session);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }

            public Builder request(PromptRequest request) {
                return attribute("request", request);
            }

            public Builder providerRequest(ProviderRequest providerRequest) {
                return attribute("provider-request", providerRequest);
            }

            public Builder providerResponse(ProviderResponse providerResponse) {
                return attribute("provider-response", providerResponse);
            }

            public Builder message(Message message) {
                return attribute("message", message);
            }

            public Builder step(Integer step) {
                return attribute("step", step);
            }

            public Builder toolResults(List<Object> toolResults) {
                return attribute("tool-results", new ArrayList<Object>(toolResults));
            }
        }
    }

    /**
     * Context passed through the HTTP modifier chain around a provider request.
     */
    public static final class HttpModifierContext extends StructuredValue {
        private HttpModifierContext(Map<String, Object> data) {
            super(data);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static HttpModifierContext fromValue(Object value) {
            if (value instanceof HttpModifierContext) {
                return (HttpModifierContext) value;
            }
            return new HttpModifierContext(mapValue(value));
        }

        public ProviderDefinition provider() {
            return ProviderDefinition.fromValue(attribute("provider"));
        }

        public ProviderRequest request() {
            return ProviderRequest.fromValue(attribute("request"));
        }

        public String endpoint() {
            return stringAttribute("endpoint");
        }

        public Integer timeoutMs() {
            return integerAttribute("timeout-ms");
        }

        /**
         * The cast is unchecked and no copy or wrapper is made, so the caller receives the very
         * map stored in this context, with whatever value types toJava produced.
         */
        public Map<String, String> headers() {
            return (Map<String, String>) attribute("headers");
        }

        public Object payload() {
            return attribute("payload");
        }

        public Integer attempt() {
            return integerAttribute("attempt");
        }

        public Integer status() {
            return integerAttribute("status");
        }

        /**
         * Same as headers(): unchecked cast of the stored map, with no copy.
         */
        public Map<String, List<String>> responseHeaders() {
            return (Map<String, List<String>>) attribute("response-headers");
        }

        public String body() {
            return stringAttribute("body");
        }

        public ProviderResponse response() {
            Object value = attribute("response");
            return value == null ? null : ProviderResponse.fromValue(value);
        }

        public Builder toBuilder() {
            return new Builder(rawData());
        }

        public static final class Builder extends StructuredBuilder<HttpModifierContext, Builder> {
            private Builder() {
            }

            private Builder(Map<String, Object> data) {
                super(data);
            }

            @Override
            protected Builder self() {
                return this;
            }

            @Override
            protected HttpModifierContext buildValue(Map<String, Object> data) {
                return new HttpModifierContext(data);
            }

            public Builder provider(ProviderDefinition provider) {
                return attribute("provider", provider);
            }

            public Builder request(ProviderRequest request) {
                return attribute("request", request);
            }

            public Builder endpoint(String endpoint) {
                return attribute("endpoint", endpoint);
            }

            public Builder timeoutMs(Integer timeoutMs) {
                return attribute("timeout-ms", timeoutMs);
            }

            public Builder headers(Map<String, String> headers) {
                return attribute("headers", new LinkedHashMap<String, String>(headers));
            }

            public Builder payload(Object payload) {
                return attribute("payload", payload);
            }

            public Builder attempt(Integer attempt) {
                return attribute("attempt", attempt);
            }

            public Builder status(Integer status) {
                return attribute("status", status);
            }

            /**
             * Copies only the outer map; the per-header lists are shared with the caller.
             */
            public Builder responseHeaders(Map<String, List<String>> responseHeaders) {
                return attribute("response-headers", new LinkedHashMap<String, List<String>>(responseHeaders));
            }

            public Builder body(String body) {
                return attribute("body", body);
            }

            public Builder response(ProviderResponse response) {
                return attribute("response", response);
            }
        }
    }

    /**
     * Clojure.read parses the name into a symbol, because require takes symbols rather than
     * strings.
     */
    private static void requireNamespace(String namespace) {
        REQUIRE.invoke(Clojure.read(namespace));
    }

    private static AgentHandle handle(Object delegate) {
        return new AgentHandle(delegate);
    }

    /**
     * Non-handle values pass through unchanged, so raw Clojure agent objects are also accepted by
     * every entry point.
     */
    private static Object unwrapAgent(Object value) {
        if (value instanceof AgentHandle) {
            return ((AgentHandle) value).delegate;
        }
        return value;
    }

    private static Object unwrapSession(Object value) {
        if (value instanceof SessionHandle) {
            return ((SessionHandle) value).delegate;
        }
        return value;
    }

    /**
     * Decides what promptSend returns: anything implementing IDeref becomes a SessionHandle, and
     * every other result is converted to plain Java.
     */
    private static Object wrapResult(Object value) {
        if (value instanceof IDeref) {
            return new SessionHandle(value);
        }
        return toJava(value);
    }

    private static Map<String, Object> immutableMap(Map<String, Object> data) {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(data));
    }

    /**
     * Null gives an empty map. A StructuredValue gives its own map without conversion. Anything
     * else is converted with toJava and must come out as a Map; a String, for example, throws
     * IllegalArgumentException.
     */
    private static Map<String, Object> mapValue(Object value) {
        if (value == null) {
            return Collections.emptyMap();
        }
        if (value instanceof StructuredValue) {
            return ((StructuredValue) value).rawData();
        }
        Object converted = toJava(value);
        if (converted instanceof Map) {
            return (Map<String, Object>) converted;
        }
        throw new IllegalArgumentException("Expected a map-like value.");
    }

    /**
     * Because toJava turns any Iterable into an ArrayList, the List branch is the usual one. A
     * value that is neither a list nor a collection, such as 5, becomes a one-element list.
     */
    private static List<Object> objectList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        Object converted = toJava(value);
        if (converted instanceof List) {
            return Collections.unmodifiableList((List<Object>) converted);
        }
        if (converted instanceof Collection) {
            return Collections.unmodifiableList(new ArrayList<Object>((Collection<?>) converted));
        }
        return Collections.singletonList(converted);
    }

    /**
     * Null gives an empty list without calling objectList. A null element becomes an empty
     * Message, and an element that is not a String, Message or map makes Message.fromValue throw.
     */
    private static List<Message> messageList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Message> messages = new ArrayList<Message>();
        for (Object item : objectList(value)) {
            messages.add(Message.fromValue(item));
        }
        return Collections.unmodifiableList(messages);
    }

    /**
     * Always returns a fresh mutable map. A non-map or missing value gives an empty one, and a
     * null key or value becomes the string "null" through String.valueOf.
     */
    private static Map<String, String> headerMap(Object value) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                headers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return headers;
    }

    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Integer integerValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /**
     * String keys become unqualified keywords, so "finish-reason" gives :finish-reason. Other keys
     * are converted recursively and kept as they are.
     */
    private static Object toClojureKey(Object key) {
        if (key instanceof String) {
            return Keyword.intern(null, (String) key);
        }
        return toClojure(key);
    }

    /**
     * Fills a flat array of 2n slots with alternating key and value, so {role=user} becomes
     * [:role, :user] before RT.map builds the persistent map.
     */
    private static Object toClojureMap(Map<?, ?> value) {
        Object[] pairs = new Object[value.size() * 2];
        int index = 0;
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            Object key = entry.getKey();
            pairs[index++] = toClojureKey(key);
            pairs[index++] = toClojureMapValue(key, entry.getValue());
        }
        return RT.map(pairs);
    }

    /**
     * Only a String value under the key "role" becomes a keyword, so "user" gives :user while
     * content strings stay strings. The check runs at every nesting depth because all maps pass
     * through here.
     */
    private static Object toClojureMapValue(Object key, Object value) {
        if ("role".equals(key) && value instanceof String) {
            return Keyword.intern(null, (String) value);
        }
        return toClojure(value);
    }

    /**
     * A one-argument AFn; calling it with any other number of arguments hits AFn's default arity
     * error. The request is converted to Java and then wrapped as a ProviderRequest before the
     * invoker sees it.
     */
    private static Object wrapProviderInvoker(final ProviderInvoker invoker) {
        return new AFn() {
            @Override
            public Object invoke(Object request) {
                return toClojure(invoker.invoke(ProviderRequest.fromValue(toJava(request))));
            }
        };
    }

    /**
     * The handler must be an IFn, or the cast throws ClassCastException. Each call of the returned
     * function converts the context to a Clojure map, runs the handler and wraps the result as a
     * StepModifierContext.
     */
    private static Function<StepModifierContext, StepModifierContext> wrapStepHandler(Object handler) {
        final IFn fn = (IFn) handler;
        return context -> StepModifierContext.fromValue(toJava(fn.invoke(toClojure(context))));
    }

    /**
     * A two-argument AFn matching (modifier context handler). The Java result is converted back,
     * so a returned StepModifierContext reaches Clojure as a keyword map, and null as nil.
     */
    private static Object wrapStepModifier(final StepModifier modifier) {
        return new AFn() {
            @Override
            public Object invoke(Object context, Object handler) {
                return toClojure(modifier.modify(
                        StepModifierContext.fromValue(toJava(context)),
                        wrapStepHandler(handler)));
            }
        };
    }

    /**
     * A one-argument AFn; the modifier's returned context is converted back to a Clojure map.
     */
    private static Object wrapSessionModifier(final SessionModifier modifier) {
        return new AFn() {
            @Override
            public Object invoke(Object context) {
                return toClojure(modifier.modify(SessionModifierContext.fromValue(toJava(context))));
            }
        };
    }

    /**
     * Same conversion round trip as wrapStepHandler, over HttpModifierContext.
     */
    private static Function<HttpModifierContext, HttpModifierContext> wrapHttpHandler(Object handler) {
        final IFn fn = (IFn) handler;
        return context -> HttpModifierContext.fromValue(toJava(fn.invoke(toClojure(context))));
    }

    private static Object wrapHttpModifier(final HttpModifier modifier) {
        return new AFn() {
            @Override
            public Object invoke(Object context, Object handler) {
                return toClojure(modifier.modify(
                        HttpModifierContext.fromValue(toJava(context)),
                        wrapHttpHandler(handler)));
            }
        };
    }

    /**
     * The cast is unchecked, so the function receives whatever toJava produced; a Clojure map
     * arrives as a LinkedHashMap with string keys.
     */
    private static Object wrapFunction(final Function<?, ?> function) {
        return new AFn() {
            @Override
            public Object invoke(Object value) {
                return toClojure(((Function<Object, Object>) function).apply(toJava(value)));
            }
        };
    }

    /**
     * Any Collection, sets included, becomes a vector in iteration order, with each element
     * converted.
     */
    private static Object toClojureCollection(Collection<?> value) {
        Object[] items = new Object[value.size()];
        int index = 0;
        for (Object item : value) {
            items[index++] = toClojure(item);
        }
        return RT.vector(items);
    }

    /**
     * Uses reflection so primitive arrays work too; their elements arrive boxed before conversion.
     */
    private static Object toClojureArray(Object array) {
        int length = Array.getLength(array);
        Object[] items = new Object[length];
        for (int index = 0; index < length; index++) {
            items[index] = toClojure(Array.get(array, index));
        }
        return RT.vector(items);
    }

    /**
     * Check order matters. Handles are unwrapped first, then value types and the four callback
     * interfaces are handled before the generic Map and Function checks. An object that is both a
     * Map and a Function is converted as a map. Strings, numbers and booleans fall through
     * unchanged.
     */
    private static Object toClojure(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof AgentHandle) {
            return unwrapAgent(value);
        }
        if (value instanceof SessionHandle) {
            return unwrapSession(value);
        }
        if (value instanceof ClojureConvertible) {
            return ((ClojureConvertible) value).toClojureValue();
        }
        if (value instanceof ProviderInvoker) {
            return wrapProviderInvoker((ProviderInvoker) value);
        }
        if (value instanceof StepModifier) {
            return wrapStepModifier((StepModifier) value);
        }
        if (value instanceof SessionModifier) {
            return wrapSessionModifier((SessionModifier) value);
        }
        if (value instanceof HttpModifier) {
            return wrapHttpModifier((HttpModifier) value);
        }
        if (value instanceof Map) {
            return toClojureMap((Map<?, ?>) value);
        }
        if (value instanceof Function) {
            return wrapFunction((Function<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toClojureCollection((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return toClojureArray(value);
        }
        return value;
    }

    /**
     * Keywords lose their colon and namespace, symbols keep their printed form, and any other key
     * is converted and printed, so 1 gives "1" and nil gives "null".
     */
    private static String toJavaKey(Object key) {
        if (key instanceof Keyword) {
            return ((Keyword) key).getName();
        }
        if (key instanceof Symbol) {
            return key.toString();
        }
        return String.valueOf(toJava(key));
    }

    /**
     * Keys that print alike collapse: :a and "a" both become "a", and the entry iterated last
     * wins.
     */
    private static Object toJavaMap(Map<?, ?> value) {
        Map<String, Object> converted = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            converted.put(toJavaKey(entry.getKey()), toJava(entry.getValue()));
        }
        return converted;
    }

    private static Object toJavaIterable(Iterable<?> value) {
        List<Object> converted = new ArrayList<Object>();
        for (Object item : value) {
            converted.add(toJava(item));
        }
        return converted;
    }

    private static Object toJavaArray(Object array) {
        int length = Array.getLength(array);
        List<Object> converted = new ArrayList<Object>(length);
        for (int index = 0; index < length; index++) {
            converted.add(toJava(Array.get(array, index)));
        }
        return converted;
    }

    /**
     * Map is checked before Iterable because Clojure maps also iterate as entries and would
     * otherwise become lists. A keyword loses its namespace, so :ns/k gives "k". Value types and
     * handles are not maps and pass through unchanged.
     */
    private static Object toJava(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Keyword) {
            return ((Keyword) value).getName();
        }
        if (value instanceof Symbol) {
            return value.toString();
        }
        if (value instanceof Map) {
            return toJavaMap((Map<?, ?>) value);
        }
        if (value instanceof Iterable) {
            return toJavaIterable((Iterable<?>) value);
        }
        if (value.getClass().isArray()) {
            return toJavaArray(value);
        }
        return value;
    }

    /**
     * Keys are stringified with String.valueOf. A repeated key overwrites the value but keeps its
     * first position, and an odd argument count throws before anything is built.
     */
    public static Map<String, Object> mapOf(Object... pairs) {
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf requires an even number of arguments.");
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int index = 0; index < pairs.length; index += 2) {
            result.put(String.valueOf(pairs[index]), pairs[index + 1]);
        }
        return result;
    }

    /**
     * Returns a mutable copy, unlike the fixed-size view that Arrays.asList gives.
     */
    public static List<Object> listOf(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    /**
     * Builds a plain map, not a ProviderDefinition. At send time the Function is wrapped by
     * wrapFunction and receives the request as a string-keyed Java map.
     */
    public static Map<String, Object> provider(String name, Function<Map<String, Object>, ?> invoke) {
        return mapOf("name", name, "invoke", invoke);
    }

    public static AgentHandle agentMake() {
        return handle(AGENT_MAKE.invoke());
    }

    /**
     * The options go through toClojure, so an AgentOptions or a plain Java map both arrive as
     * keyword maps.
     */
    public static AgentHandle agentMake(Object options) {
        return handle(AGENT_MAKE.invoke(toClojure(options)));
    }

    public static AgentHandle agentMake(Object options, Object more) {
        return handle(AGENT_MAKE.invoke(toClojure(options), toClojure(more)));
    }

    /**
     * The cast selects the (Object, Object) overload; without it this call would resolve to itself
     * and recurse forever.
     */
    public static AgentHandle agentMake(Object options, AgentOptions userOptions) {
        return agentMake(options, (Object) userOptions);
    }

    /**
     * The result is cast to List after conversion, so nil gives null and a non-sequential result
     * throws ClassCastException.
     */
    public static List<?> toolsList(AgentHandle agent) {
        return (List<?>) toJava(TOOLS_LIST.invoke(unwrapAgent(agent)));
    }

    public static Object toolLookup(AgentHandle agent, Object name) {
        return toJava(TOOL_LOOKUP.invoke(unwrapAgent(agent), toClojure(name)));
    }

    public static Object providerConnect(AgentHandle agent, Object data) {
        return toJava(PROVIDER_CONNECT.invoke(unwrapAgent(agent), toClojure(data)));
    }

    /**
     * The provider name is passed unconverted, while the provider data is converted.
     */
    public static Object providerConnect(AgentHandle agent, Object providerName, Object providerData) {
        return toJava(PROVIDER_CONNECT.invoke(unwrapAgent(agent), providerName, toClojure(providerData)));
    }

    public static Object providerDisconnect(AgentHandle agent) {
        return toJava(PROVIDER_DISCONNECT.invoke(unwrapAgent(agent)));
    }

    public static Object providerCurrent(AgentHandle agent) {
        return toJava(PROVIDER_CURRENT.invoke(unwrapAgent(agent)));
    }

    public static Object sessionsRootDefault() {
        return toJava(SESSIONS_ROOT_DEFAULT.invoke());
    }

    public static Object projectFolderIdentifier() {
        return toJava(PROJECT_FOLDER_IDENTIFIER.invoke());
    }

    public static Object projectFolderIdentifier(Object projectDir) {
        return toJava(PROJECT_FOLDER_IDENTIFIER.invoke(projectDir));
    }

    public static Object sessionsDirectory(AgentHandle agent) {
        return toJava(SESSIONS_DIRECTORY.invoke(unwrapAgent(agent)));
    }

    public static List<?> sessionsList(AgentHandle agent) {
        return (List<?>) toJava(SESSIONS_LIST.invoke(unwrapAgent(agent)));
    }

    /**
     * Accepts a SessionHandle or a raw session object, because unwrapSession passes other values
     * through.
     */
    public static Object sessionRead(Object session) {
        return toJava(SESSION_READ.invoke(unwrapSession(session)));
    }

    public static SessionSnapshot sessionReadState(Object session) {
        return SessionSnapshot.fromValue(sessionRead(session));
    }

    /**
     * Returns a SessionHandle when prompt-send! yields a dereferenceable value, and otherwise the
     * converted result; the two methods below each insist on one of these cases.
     */
    public static Object promptSend(Object options) {
        return wrapResult(PROMPT_SEND.invoke(toClojure(options)));
    }

    /**
     * Throws IllegalStateException if the result is a session handle. Otherwise any result, even a
     * bare String, is wrapped by ProviderResponse.fromValue.
     */
    public static ProviderResponse promptSendResponse(PromptRequest options) {
        Object result = promptSend(options);
        if (result instanceof SessionHandle) {
            throw new IllegalStateException("Queued prompt returned a session handle instead of a direct response.");
        }
        return ProviderResponse.fromValue(result);
    }

    /**
     * The mirror check: any non-handle result throws IllegalStateException.
     */
    public static SessionHandle promptSendSession(PromptRequest options) {
        Object result = promptSend(options);
        if (!(result instanceof SessionHandle)) {
            throw new IllegalStateException("Prompt returned a direct response instead of a queued session.");
        }
        return (SessionHandle) result;
    }

    public static Object providerOpenAiCompatible(Object options) {
        return toJava(PROVIDER_OPENAI_COMPATIBLE.invoke(toClojure(options)));
    }

    /**
     * The cast picks the Object overload. A nil result from Clojure gives null here, because
     * ProviderDefinition.fromValue keeps null.
     */
    public static ProviderDefinition providerOpenAiCompatible(OpenAiCompatibleOptions options) {
        return ProviderDefinition.fromValue(providerOpenAiCompatible((Object) options));
    }

    public static Object toolRegister(AgentHandle agent, Object definition) {
        return toJava(TOOL_REGISTER.invoke(unwrapAgent(agent), toClojure(definition)));
    }

    public static Object toolRegister(AgentHandle agent, Object name, Object definition) {
        return toJava(TOOL_REGISTER.invoke(unwrapAgent(agent), name, toClojure(definition)));
    }

    /**
     * The class object and function name are passed to tool-register! unconverted; how they are
     * resolved is left to that function.
     */
    public static Object toolRegister(AgentHandle agent, Class<?> namespaceClass) {
        return toJava(TOOL_REGISTER.invoke(unwrapAgent(agent), namespaceClass));
    }

    public static Object toolRegister(AgentHandle agent, Class<?> namespaceClass, String functionName) {
        return toJava(TOOL_REGISTER.invoke(unwrapAgent(agent), namespaceClass, functionName));
    }

    public static Object toolRegister(AgentHandle agent, Object name, Class<?> namespaceClass, String functionName) {
        return toJava(TOOL_REGISTER.invoke(unwrapAgent(agent), name, namespaceClass, functionName));
    }

    /**
     * Unlike the Class overloads, the name here goes through toClojure.
     */
    public static Object toolUnregister(AgentHandle agent, Object name) {
        return toJava(TOOL_UNREGISTER.invoke(unwrapAgent(agent), toClojure(name)));
    }

    public static Object toolUnregister(AgentHandle agent, Class<?> namespaceClass) {
        return toJava(TOOL_UNREGISTER.invoke(unwrapAgent(agent), namespaceClass));
    }

    public static Object toolUnregister(AgentHandle agent, Class<?> namespaceClass, String functionName) {
        return toJava(TOOL_UNREGISTER.invoke(unwrapAgent(agent), namespaceClass, functionName));
    }

    /**
     * The source text is passed unconverted, while the evaluation result is converted back with
     * toJava.
     */
    public static Object stringEval(AgentHandle agent, String source) {
        return toJava(STRING_EVAL.invoke(unwrapAgent(agent), source));
    }
}
