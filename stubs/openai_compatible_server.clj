;; A stand-in for an OpenAI-compatible chat-completions server, for the tests and the example; it
;; is not part of the library. It listens on loopback only, checks the bearer key when it has one,
;; and answers each request from the request itself: the last message's content comes back,
;; and after a tool message, "Result: " and that message's content.
(ns openai-compatible-server
  (:require [clojure.data.json :as json]
            [clojure.string :as str])
  (:import (com.sun.net.httpserver HttpExchange HttpHandler HttpServer)
           (java.net InetAddress InetSocketAddress)))

(defn- completion [request]
  (let [{:strs [role content]} (last (get request "messages"))]
    {"object" "chat.completion"
     "model" (get request "model")
     "choices" [{"index" 0
                 "message" {"role" "assistant"
                            "content" (if (= "tool" role) (str "Result: " content) content)}
                 "finish_reason" "stop"}]}))

(defn- answer [key ^HttpExchange exchange]
  (let [authorization (.getFirst (.getRequestHeaders exchange) "Authorization")
        [status reply] (cond
                         (not (and (= "POST" (.getRequestMethod exchange))
                                   (str/ends-with? (.getPath (.getRequestURI exchange)) "/chat/completions")))
                         [404 {"error" {"message" "Not found"}}]
                         (and key (not= (str "Bearer " key) authorization))
                         [401 {"error" {"message" "Incorrect API key"}}]
                         :else
                         [200 (completion (json/read-str (slurp (.getRequestBody exchange))))])
        bytes (.getBytes (json/write-str reply) "UTF-8")]
    (.add (.getResponseHeaders exchange) "Content-Type" "application/json")
    (.sendResponseHeaders exchange status (alength bytes))
    (with-open [out (.getResponseBody exchange)]
      (.write out bytes))))

(defn start [port key]
  (doto (HttpServer/create (InetSocketAddress. (InetAddress/getLoopbackAddress) (int port)) 0)
    (.createContext "/" (reify HttpHandler
                          (handle [_ exchange] (answer key exchange))))
    (.start)))

(defn -main [port & [key]]
  (let [server (start (Integer/parseInt port) key)]
    (println (str "Listening on http://127.0.0.1:" (.getPort (.getAddress ^HttpServer server))
                  (when key " (bearer key required)")))))
