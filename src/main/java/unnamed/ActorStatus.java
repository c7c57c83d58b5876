package unnamed;

/**
 * What has happened to an actor: a dead player walks through the other actors.
 */
public final class ActorStatus {
    public boolean dead;
}
