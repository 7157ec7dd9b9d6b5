(ns ixletra.agent.provider
  (:require [clojure.data.json :as json])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse
                          HttpResponse$BodyHandlers)
           (java.time Duration)))

(defn provider-openai-compatible [options]
  (merge {:name "openai-compatible"} options {:kind "openai-compatible"}))

(def ^:private http-client (delay (HttpClient/newHttpClient)))

(defn- choice-response [body]
  (let [choice (first (get (json/read-str body) "choices"))]
    {:content (get-in choice ["message" "content"])
     :finish-reason (get choice "finish_reason")}))

(defn- http-send [{:keys [endpoint timeout-ms headers payload] :as context}]
  (let [builder (-> (HttpRequest/newBuilder (URI/create endpoint))
                    (.timeout (Duration/ofMillis (long timeout-ms)))
                    (.POST (HttpRequest$BodyPublishers/ofString (json/write-str payload))))
        _ (doseq [[header value] headers]
            (.header builder (name header) (str value)))
        ^HttpResponse response (.send ^HttpClient @http-client (.build builder)
                                      (HttpResponse$BodyHandlers/ofString))
        status (.statusCode response)]
    (cond-> (assoc context
                   :status status
                   :response-headers (into {} (.map (.headers response)))
                   :body (.body response))
      (<= 200 status 299) (assoc :response (choice-response (.body response))))))

(defn- http-invoke [provider request]
  (let [modifier (:http-modifier provider)
        handler (if modifier #(modifier % http-send) http-send)
        context (handler {:provider provider
                          :request request
                          :endpoint (str (:endpoint provider) "/chat/completions")
                          :timeout-ms 60000
                          :headers (merge {:Content-Type "application/json"} (:headers provider))
                          :payload {:model (:model request)
                                    :messages (mapv #(select-keys % [:role :content])
                                                    (:messages request))}
                          :attempt 1})]
    (or (:response context)
        (throw (ex-info (str "Provider answered status " (:status context) ": " (:body context))
                        (select-keys context [:status :body]))))))

(defn provider-invoke [provider request]
  (cond
    (:invoke provider) (let [response ((:invoke provider) request)]
                         (if (string? response) {:content response} response))
    (= "openai-compatible" (:kind provider)) (http-invoke provider request)
    :else (throw (ex-info (str "Provider has no invoke and no known kind: " (:name provider))
                          {:provider (:name provider) :kind (:kind provider)}))))
