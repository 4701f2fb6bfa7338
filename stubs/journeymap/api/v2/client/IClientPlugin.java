// Stand-in for JourneyMap API v2: IClientPlugin, a mod's JourneyMap plugin, handed the API at start.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI clientAPI);

    String getModId();
}
