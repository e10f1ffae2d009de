/*
 * Empty marker type for per-scenario data; generators cast it back to their concrete payload
 * class.
 */
package lbg.simulator.tools.generator;

public interface ScenarioPayload {

}
