package unnamed;

import com.google.common.graph.ValueGraph;

/**
 * Thin static forwarders to the graph's predecessors_2 and successors_2.
 */
public abstract class ValueGraphUtil {
  public static Iterable predecessors(ValueGraph graph, Object node) {
    return graph.predecessors_2(node);
  }

  public static Iterable successors(ValueGraph graph, Object node) {
    return graph.successors_2(node);
  }
}
