(ns ixletra.agent.main
  (:import (clojure.lang Reflector)
           (java.io PushbackReader StringReader)
           (java.lang.reflect Method Modifier)))

(defn agent-make
  ([] (agent-make {}))
  ([options] (agent-make options {}))
  ([options more]
   (let [evaluation-ns (create-ns (gensym "ixletra.agent.eval-"))]
     (binding [*ns* evaluation-ns] (refer-clojure))
     (atom {:options (merge options more)
            :tools (sorted-map)
            :provider nil
            :ns evaluation-ns}))))

(defn- tool-add! [agent tool]
  (let [tool (update tool :name name)
        evaluation-ns (:ns @agent)
        tool-symbol (symbol (:name tool))]
    (swap! agent assoc-in [:tools (:name tool)] tool)
    (ns-unmap evaluation-ns tool-symbol)
    (intern evaluation-ns tool-symbol (:invoke tool))
    tool))

(defn- method-tool [tool-name ^Class class method-name]
  {:name tool-name
   :class class
   :method method-name
   :invoke (fn [& args] (Reflector/invokeStaticMethod class ^String method-name (to-array args)))})

(defn- static-method-names [^Class class]
  (->> (.getMethods class)
       (filter #(Modifier/isStatic (.getModifiers ^Method %)))
       (map #(.getName ^Method %))
       distinct))

(defn tool-register!
  ([agent definition]
   (if (class? definition)
     (mapv #(tool-add! agent (method-tool % definition %)) (static-method-names definition))
     [(tool-add! agent definition)]))
  ([agent tool-name definition]
   (cond
     (class? tool-name) [(tool-add! agent (method-tool definition tool-name definition))]
     (map? definition) [(tool-add! agent (assoc definition :name tool-name))]
     :else [(tool-add! agent {:name tool-name :invoke definition})]))
  ([agent tool-name class method-name]
   [(tool-add! agent (method-tool (name tool-name) class method-name))]))

(defn- tools-remove! [agent matches?]
  (let [removed (filterv matches? (vals (:tools @agent)))]
    (swap! agent update :tools #(apply dissoc % (map :name removed)))
    (doseq [tool removed]
      (ns-unmap (:ns @agent) (symbol (:name tool))))
    removed))

(defn tool-unregister!
  ([agent tool-name]
   (if (class? tool-name)
     (tools-remove! agent #(= tool-name (:class %)))
     (tools-remove! agent #(= (name tool-name) (:name %)))))
  ([agent class method-name]
   (tools-remove! agent #(and (= class (:class %)) (= method-name (:method %))))))

(defn tools-list [agent]
  (vec (vals (:tools @agent))))

(defn tool-lookup [agent tool-name]
  (get (:tools @agent) (name tool-name)))

(defn string-eval [agent source]
  (binding [*ns* (:ns @agent)]
    (let [reader (PushbackReader. (StringReader. source))]
      (loop [value nil]
        (let [form (read {:eof ::eof} reader)]
          (if (= ::eof form)
            value
            (recur (eval form))))))))
