package lbg.task;

import java.util.Comparator;

/**
 * An order over Tasks by their ids, used to find a running Task again from one of its replicas.
 * @see LocalTaskComparator
 * @see SupplyingTaskComparator
 */
public interface TaskComparator extends Comparator<Task> {
}
