package unnamed;

import kotlin.ResultKt;

/** kotlin.ResultKt.createFailure: a failed kotlin.Result in its boxed form (a Result.Failure). */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    public static Object toFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }
}
