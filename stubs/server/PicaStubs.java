// Stand-in servers for Pica (not the maker's): starts the control server on 127.0.0.1:8099, the
// web API stand-in (WebApi, port 80) and the chat component (ChatComponent, beside prosody).
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class PicaStubs {
    public static void main(String[] args) throws Exception {
        HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
        WebApi.start(control);
        ChatComponent.start(control);
        control.setExecutor(Executors.newCachedThreadPool());
        control.start();
        System.out.println("[stubs] control server on 127.0.0.1:8099");
    }
}
