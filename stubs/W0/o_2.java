package W0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the media engine's track selector, under the minified names the project uses: J()
 * a builder from the current parameters, n sets them. The builder: U disables or enables a track
 * type, K clears the overrides of a type, s0 sets an override (replacing those of its type), J
 * builds.
 */
public final class o_2 {
  private Parameters parameters = new Parameters(new HashSet<>(), new HashMap<>());

  public Parameters J() {
    return new Parameters(new HashSet<>(parameters.disabledTypes), new HashMap<>(parameters.overrides));
  }

  public void n(Parameters parameters) {
    this.parameters = parameters;
  }

  public Parameters parameters() {
    return parameters;
  }

  public static final class Parameters {
    public final Set<Integer> disabledTypes;
    public final Map<u0.L_2, u0.M_2> overrides;

    Parameters(Set<Integer> disabledTypes, Map<u0.L_2, u0.M_2> overrides) {
      this.disabledTypes = disabledTypes;
      this.overrides = overrides;
    }

    public Parameters U(int trackType, boolean disabled) {
      if (disabled) {
        disabledTypes.add(trackType);
      } else {
        disabledTypes.remove(trackType);
      }
      return this;
    }

    public Parameters K(int trackType) {
      overrides.keySet().removeIf(group -> group.type == trackType);
      return this;
    }

    public Parameters s0(u0.M_2 override) {
      K(override.a.type);
      overrides.put(override.a, override);
      return this;
    }

    public Parameters J() {
      return this;
    }
  }
}
