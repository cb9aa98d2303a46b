package inc.ajna.vilko;

public final class BuildConfig {}
