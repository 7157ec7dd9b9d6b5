(ns ixletra.agent.session
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.string :as str]
            [ixletra.agent.main :as main]
            [ixletra.agent.provider :as provider])
  (:import (clojure.lang IDeref)
           (java.io File)
           (java.time Instant)))

(defn provider-connect!
  ([agent provider] (:provider (swap! agent assoc :provider provider)))
  ([agent provider-name provider] (provider-connect! agent (assoc provider :name provider-name))))

(defn provider-disconnect! [agent]
  (:provider (first (swap-vals! agent dissoc :provider))))

(defn provider-current [agent]
  (:provider @agent))

(defn sessions-root-default []
  (str (io/file (System/getProperty "user.home") ".ixletra" "sessions")))

(defn project-folder-identifier
  ([] (project-folder-identifier (System/getProperty "user.dir")))
  ([project-dir] (str/replace (.getCanonicalPath (io/file project-dir)) #"[^\p{L}\p{Nd}]" "-")))

(defn- project-dir [agent]
  (or (some-> agent deref :options :project-dir) (System/getProperty "user.dir")))

(defn sessions-directory [agent]
  (str (io/file (or (some-> agent deref :options :sessions-root) (sessions-root-default))
                (project-folder-identifier (project-dir agent)))))

(defn sessions-list [agent]
  (->> (.listFiles (io/file (sessions-directory agent)))
       (filter #(str/ends-with? (.getName ^File %) ".edn"))
       (map str)
       sort
       vec))

(defn session-read [session]
  (if (instance? IDeref session)
    @session
    (edn/read-string (slurp session))))

(defn- now []
  (str (Instant/now)))

(def ^:private last-started-millis (atom 0))

(defn- session-id
  "Starts with the start time in milliseconds, raised when needed so that ids sort as sessions start."
  []
  (let [millis (swap! last-started-millis #(max (inc %) (System/currentTimeMillis)))]
    (str millis "-" (random-uuid))))

(defn- storable-provider [provider]
  (dissoc provider :invoke :step-modifier :session-modifier :http-modifier))

(defn- storable-request [request]
  (cond-> (dissoc request :agent :step-modifier :session-modifier)
    (:provider request) (update :provider storable-provider)))

(defn- modify [env context]
  (reduce (fn [context modifier] (modifier context))
          (merge {:provider (:provider env) :request (:request env)} context)
          (:session-modifiers env)))

(defn- message-append! [env message extra]
  (let [session (:session env)
        context (modify env (merge {:phase "message"
                                    :session @session
                                    :message (merge {:at (now)} message)}
                                   extra))]
    (swap! session update :messages conj (:message context))))

(defn- code-blocks [content]
  (map second (re-seq #"(?s)```[^\n]*\n(.*?)```" (or content ""))))

(defn- block-eval [agent code]
  (try
    (main/string-eval agent code)
    (catch Exception e
      (ex-message e))))

(defn- step-handler [provider request]
  (reduce (fn [handler modifier] #(modifier % handler))
          #(assoc % :response (provider/provider-invoke (:provider %) (:request %)))
          (keep :step-modifier [provider request])))

(defn- prompt-run! [{:keys [session agent provider] :as env} message]
  (message-append! env message {:step 0})
  (loop [step 1]
    (let [context ((:step-handler env) {:provider provider
                                        :request {:prompt (:content message)
                                                  :model (:model env)
                                                  :messages (:messages @session)}
                                        :session @session
                                        :step step})
          response (:response context)
          blocks (when agent (seq (code-blocks (:content response))))]
      (message-append! env
                       {:role :assistant
                        :content (:content response)
                        :provider (:name provider)
                        :finish-reason (:finish-reason response)}
                       {:step step
                        :provider-request (:request context)
                        :provider-response response})
      (when blocks
        (let [results (:tool-results (modify env {:phase "tool-results"
                                                  :session @session
                                                  :step step
                                                  :tool-results (mapv #(block-eval agent %) blocks)}))]
          (message-append! env {:role :tool :content (str/join "\n" (map pr-str results))} {:step step})))
      (if (and blocks (< step (:step-limit env)))
        (recur (inc step))
        response))))

(defn- prompts-run! [{:keys [session] :as env} prompts]
  (try
    (let [response (last (mapv #(prompt-run! env %) prompts))
          completed (assoc @session :completed? true :completed-at (now))]
      (reset! session (:session (modify env {:phase "complete" :session completed})))
      response)
    (catch Throwable e
      (swap! session assoc :completed? true :completed-at (now) :error (or (ex-message e) (str e)))
      (throw e))))

(defn- session-store! [session directory]
  (let [file (io/file directory (str (:id @session) ".edn"))]
    (io/make-parents file)
    (spit file (pr-str @session))
    (add-watch session ::store (fn [_ _ _ state] (spit file (pr-str state))))))

(defn prompt-send! [{:keys [agent prompt system messages] :as request}]
  (let [provider (or (:provider request)
                     (some-> agent provider-current)
                     (throw (ex-info "No provider: connect one to the agent or give :provider" {})))
        directory (sessions-directory agent)
        started-at (now)
        stored-provider (storable-provider provider)
        env {:session (atom nil)
             :agent agent
             :provider provider
             :request request
             :model (or (:model request) (:model provider))
             :step-limit (or (:provider-step-limit request) 10)
             :step-handler (step-handler provider request)
             :session-modifiers (keep :session-modifier [provider request])}
        session {:id (session-id)
                 :setup {:project-dir (project-dir agent)
                         :sessions-directory directory
                         :queued? (sequential? prompt)
                         :provider stored-provider}
                 :provider stored-provider
                 :request (storable-request request)
                 :started-at started-at
                 :completed? false
                 :messages (into (if system [{:role :system :content system :at started-at}] [])
                                 (map #(merge {:at started-at} %))
                                 messages)}]
    (reset! (:session env) (:session (modify env {:phase "start" :session session})))
    (session-store! (:session env) directory)
    (if (sequential? prompt)
      (do (.start (Thread. ^Runnable #(try (prompts-run! env prompt) (catch Throwable _))))
          (:session env))
      (prompts-run! env [{:role :user :content prompt}]))))
