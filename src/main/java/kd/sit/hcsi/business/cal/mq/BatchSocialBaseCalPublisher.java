/*
 * Sends one parameter map as one message to the sit basecal queue, creating a new publisher on
 * every call.
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 批量社保基数计算消息发布：每批档案作为一条消息交给计算服务的队列
 */
public class BatchSocialBaseCalPublisher {

    private BatchSocialBaseCalPublisher() {
    }

    public static void publish(Map<String, Object> params) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("sit", "kd.sit.sitcs.basecal");
        try {
            publisher.publish(params);
        } finally {
            publisher.close();
        }
    }
}
