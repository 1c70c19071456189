package androidx.customview.poolingcontainer;

public final class R {
    private R() {}

    public static final class id {
        public static int is_pooling_container_tag = 2131165313;
        public static int pooling_container_listener_holder_tag = 2131165335;

        private id() {}
    }
}
