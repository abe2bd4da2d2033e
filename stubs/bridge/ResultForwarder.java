package bridge;

import io.flutter.plugin.common.MethodChannel;

/** Stand-in for a Flutter plugin's result forwarder: holds the Flutter result its answers go to. */
public class ResultForwarder {
    public final MethodChannel.Result result;

    public ResultForwarder(MethodChannel.Result result) {
        this.result = result;
    }
}
