// Stand-in for the rxbus library's RxBus, which is not served: the app only creates one and
// calls none of its members.
package rxbus;

public class RxBus {
    public RxBus() {
    }
}
