// Stand-ins for the DivKit storage types that com/yandex/div/storage/c_2.kt names (DivKit is
// not in this build): the least declarations that let that interface compile.
package callback

interface ObjectCallback<T>
