package unnamed;

import com.google.common.graph.ValueGraph;

/**
 * Thin static forwarders to the graph's predecessors and successors.
 */
public abstract class ValueGraphUtil {
  public static Iterable predecessors(ValueGraph graph, Object node) {
    return graph.predecessors(node);
  }

  public static Iterable successors(ValueGraph graph, Object node) {
    return graph.successors(node);
  }
}
