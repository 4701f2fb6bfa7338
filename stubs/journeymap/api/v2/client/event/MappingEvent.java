// Stand-in for JourneyMap API v2: MappingEvent, mapping started or stopped.
package journeymap.api.v2.client.event;

public class MappingEvent {
    public enum Stage { MAPPING_STARTED, MAPPING_STOPPED }

    private final Stage stage;

    public MappingEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
