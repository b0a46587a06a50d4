package com.veldenia.util;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class BoltsUtils {

  public interface ResultAggregator<T> {
    T getResult(List<T> results);
  }

  /**
   * Chains the continuations one after another on the executor; each runs only when the task
   * before it succeeded.
   */
  @SuppressWarnings("unchecked")
  public static <T> Task<T> onSuccessChain(Task<T> task, List<Continuation> continuations, Executor executor) {
    for (Continuation continuation : continuations) {
      task = task.onSuccessTask(continuation, executor);
    }
    return task;
  }

  /**
   * @return a task that ends when all the tasks have: faulted or cancelled when one of them is,
   *     else with the aggregator's result over theirs, in the list's order
   */
  public static <T> Task<T> whenAll(final List<Task<T>> tasks, final ResultAggregator<T> aggregator) {
    return Task.whenAll(tasks).onSuccess(new Continuation<Void, T>() {
      public T then(Task<Void> task) {
        List<T> results = new ArrayList<>();
        for (Task<T> each : tasks) {
          results.add(each.getResult());
        }
        return aggregator.getResult(results);
      }
    });
  }
}
