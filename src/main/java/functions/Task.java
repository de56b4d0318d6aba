package functions;

/** A piece of work that a TaskThread runs; its result is UnitValue.INSTANCE when it has none. */
public interface Task {
    Object invoke();
}
