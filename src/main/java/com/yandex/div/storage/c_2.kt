package com.yandex.div.storage

import callback.ObjectCallback
import batch.BatchResult

public interface c_2 {

  /**
   * Load data by specified [ids].
   */
  public fun a(ids: Set<String>): LoadDataResult

  public fun b(actions: List<*>,
               callback: com.yandex.div.storage.a_2.a_3): BatchResult

  public fun c(callback: ObjectCallback<RemoveResult?>): RemoveResult

  /**
   * The result of the [c] execution.
   */
  public data class RemoveResult(
    public val ids: Set<String>,
    /**
     * A list of errors encountered during [c] execution.
     */
    public val errors: List<Throwable>,
  )

  /**
   * The result of the [a] execution.
   */
  public open class LoadDataResult(
    /**
     * A list of restored data.
     */
    public open val restoredData: List<*>,
    /**
     * A list of errors encountered during [a] execution.
     */
    public open val errors: List<Throwable>,
  ) {
    public fun a(): List<*> = restoredData

    public fun b(): List<Throwable> = errors

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // Any LoadDataResult, subclasses included, counts as equal when both lists match by
      // contents.
      if (other !is LoadDataResult) return false
      if (restoredData != other.restoredData) return false
      if (errors != other.errors) return false
      return true
    }

    /**
     * Uses the same two fields as equals, which keeps equal results hashing alike. For example,
     * list hashes 2 and 5 give 2*31+5=67.
     */
    override fun hashCode(): Int = restoredData.hashCode() * 31 + errors.hashCode()

    override fun toString(): String = "LoadDataResult(restoredData=$restoredData, errors=$errors)"
  }

}
