// Stand-in for a DivKit storage type that com/yandex/div/storage/c_2.kt names (DivKit is not in this build).
package batch

class BatchResult
