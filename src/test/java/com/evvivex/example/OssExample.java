package com.evvivex.example;

import com.evvivex.msg.Return;
import com.evvivex.oss.AccessType;
import com.evvivex.oss.OssUtils;
import com.evvivex.oss.config.OssConfig;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Example host: a Spring Boot application that imports OssConfig and uses the OssUtils it is
 * handed, against the file service stand-in on localhost:8089. Given a file path, it uploads the
 * file as PUBLIC, reads it back and prints its share links.
 */
@SpringBootApplication
@Import(OssConfig.class)
public class OssExample {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(OssExample.class)
                .properties("evvivex.oss.base-url=http://localhost:8089", "evvivex.oss.project-code=demo",
                        "evvivex.oss.bucket-code=files", "evvivex.oss.security-key=secret",
                        "evvivex.oss.token-expire=30")
                .run(args)) {
            OssUtils oss = context.getBean(OssUtils.class);
            Return put = oss.put(args[0], AccessType.PUBLIC);
            String fileId = String.valueOf(put.getDataTable().get("file_id"));
            System.out.println("file id: " + fileId);
            System.out.println("read back: " + oss.get(fileId).length + " bytes");
            System.out.println("public link: " + oss.sharePublicUrl4Byte(fileId));
            System.out.println("temporary link: " + oss.shareTempUrl4Byte(fileId));
        }
    }
}
