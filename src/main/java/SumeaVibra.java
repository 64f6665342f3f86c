/**
 * Vibration as the game declares it; nothing calls it.
 */
public interface SumeaVibra {
}
