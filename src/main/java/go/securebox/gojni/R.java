package go.securebox.gojni;

// Generated class that lets Go code refer to Android resource identifiers.
public final class R {
    private R() {
    }
}
