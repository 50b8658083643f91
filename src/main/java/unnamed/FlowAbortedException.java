/*
 * A CancellationException that carries the aborted flow object and leaves an empty stack trace,
 * skipping the stack walk to keep throwing cheap.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class FlowAbortedException extends CancellationException {
    public final transient Object flow;

    public FlowAbortedException(Object flow) {
        super("Flow was aborted, no more elements needed");
        this.flow = flow;
    }

    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
